/*
 * Runs as a broker background thread that permanently deletes tiered objects once their backup
 * retention has run out, and only while the canCLMRun supplier allows it. doWork wakes every ten
 * minutes and calls doOneCLMRun when the configured frequency has passed since the last run ended.
 * A run first reloads the backup objects lists dated today or earlier and applies retention
 * increases. It then reads deleted segments from the tier topic in batches and schedules each one
 * under the date it becomes deletable. Objects that are due are deleted in batches, and the
 * leftover schedule, tier offsets and retention data are written back to the object store. All of
 * this works on one nested map (deletion date, then topic partition, then blobs) that is passed
 * between the methods, and canCLMRunElseThrow is called between steps so a run can stop part-way.
 */
package kafka.tier.backupObjectLifecycle;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import kafka.backupRestore.objectLifecycle.serdes.LifecycleManagerState;
import kafka.backupRestore.objectLifecycle.serdes.TopicRetentionData;
import kafka.server.BrokerReconfigurable;
import kafka.server.KafkaConfig;
import kafka.tier.TopicIdPartition;
import kafka.tier.store.TierObjectStore;
import kafka.tier.store.VersionInformation;
import kafka.utils.ShutdownableThread;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.Config;
import org.apache.kafka.clients.admin.ListTopicsOptions;
import org.apache.kafka.clients.admin.ListTopicsResult;
import org.apache.kafka.common.KafkaFuture;
import org.apache.kafka.common.config.ConfigException;
import org.apache.kafka.common.config.ConfigResource;
import org.apache.kafka.common.metrics.Metrics;
import org.apache.kafka.common.utils.Time;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import scala.collection.JavaConverters;
import scala.collection.Set;

/**
 * CustomLifecycleManager periodically deletes backed up tier objects whose backup retention has expired.
 *
 * Segments deleted from the TierTopic are scheduled for permanent deletion in per-date backup objects lists
 * kept in the object store, and the progress of each run is persisted in a LifecycleManagerState.
 * Increases and reductions of a topic's backup retention are taken into account when scheduling deletions.
 */

public class LifecycleManager extends ShutdownableThread implements BrokerReconfigurable {

    /**
     * Holds the backup objects lists and the saved state, and receives every delete request.
     */
    private final TierObjectStore tierObjectStore;
    private final LifecycleManagerConfig config;
    /**
     * Polled only by waitForTierTopicToBeAvailable before the work loop starts.
     */
    private final Supplier<Boolean> isTierTopicAvailable;
    /**
     * Checked by canCLMRunElseThrow before each step and handed to the tier topic reader. When it
     * returns false, the run stops with a non-fatal RuntimeException.
     */
    private final Supplier<Boolean> canCLMRun;
    /**
     * Every timestamp and date key used in a run comes from this clock.
     */
    private final Time time;
    private final LifecycleManagerMetrics lifecycleManagerMetrics;
    /**
     * True only while doOneCLMRun is running; its finally block resets it.
     * isLifecycleManagerActive exposes it.
     */
    private AtomicBoolean isActive;
    /**
     * One consumer position per tier metadata partition. It is overwritten after each batch and
     * serialized into the state, so the next run resumes reading from these offsets.
     */
    private long[] endOffsets;
    /**
     * Starts at 0, so at the first wakeup the elapsed time equals the whole epoch time and any
     * realistic frequency counts as due. It is set when a run returns, not when it starts.
     */
    private long lastCLMRuntimeInMs = 0L ;

    private static final Logger log = LoggerFactory.getLogger(LifecycleManager.class);

    /**
     * Interval in Ms between two checks whether a run is due
     */
    static final long DEFAULT_CLM_THREAD_WAKEUP_INTERVAL_MS = 10 * 60 * 1000L; // 10  minutes;

    /**
     * Default number of hours between two runs
     */
    public static final int DEFAULT_CLM_RUN_FREQUENCY_IN_HOURS = 6;
    
    /**
     * Number of times Lifecycle Manager will retry before failing
     */
    static final int DEFAULT_RETRIES_FOR_TIER_TOPIC_MANAGER = 12;

    /**
     * The number of days to retain backup objects for, for Topics that have been deleted (by the customer). Number of days should be a non-negative number
     * 
     */
    static final int DEFAULT_BACKUP_RETENTION_DAYS_DELETED_TOPIC = 7; 

    /**
     * Maximum objects a single backed up objects list contains
     * 
     */
    static final int MAX_OBJECTS_IN_BACKUP_LIST = 10000;

    /**
     * Maximum limit for the number of deletion records that can be processed in a single iteration of doOneCLMRun
     *
     */
    static final long MAX_DELETE_RECORDS_TO_PROCESS_PER_ITERATION = 10000L; 

    /**
     * Back off between two iterations of reading the TierTopic
     * 
     */
    static final long DEFAULT_CLM_THREAD_BACKOFF_INTERVAL_MS = 2 * 1000L; // 2 seconds

    /**
     * Deletions are sent to the object store in batches of this size
     * 
     */
    static final int DEFAULT_DELETION_BATCH_SIZE_PER_ITERATION = 1000; // 1000 blobs per batch

    /**
     * Day arithmetic adds fixed 86,400,000 ms steps. Calendar dates come only from the yyyyMMdd
     * keys.
     */
    static final long ONE_DAY_IN_MS = TimeUnit.DAYS.toMillis(1);

    /**
     * Date keys are compared by parsing them with this pattern into midnight of that day.
     */
    public static final String DATE_PATTERN = "yyyyMMdd";

    /**
     * The second argument to ShutdownableThread is its interruptible flag, so a shutdown can
     * interrupt the sleeps in doWork and doOneCLMRun.
     */
    public LifecycleManager(TierObjectStore tierObjectStore, LifecycleManagerConfig config, 
                            Supplier<Boolean> isTierTopicAvailable,  
                            Supplier<Boolean> canCLMRun,
                            Time time, 
                            Metrics metrics) {
        super("CustomLifecycleManager", true);
        this.tierObjectStore = tierObjectStore;
        this.config = config;
        this.isTierTopicAvailable = isTierTopicAvailable;
        this.canCLMRun = canCLMRun;
        this.time = time;
        this.lifecycleManagerMetrics = new LifecycleManagerMetrics(metrics);
        this.isActive  = new AtomicBoolean(false); // is initially inactive.
        // The length must match the configured tier metadata partition count. loadTierOffsets
        // rejects saved offsets of any other length.
        this.endOffsets =  new long[this.config.tierMetadataNumPartitions.shortValue()];
    }


    /**
     * A failure while waiting for the tier topic is only logged. The work loop starts anyway, and
     * each run then depends on its own checks.
     */
    @Override
    public void run() {
        try {
            this.waitForTierTopicToBeAvailable();
        } catch (Exception e) {
            log.info("CustomLifecycleManager got an exception", e);
        }
        super.run(); // Calls doWork repeatedly
    }

    @Override
    public void shutdown() {
        // Metrics are removed before the parent shutdown is started.
        lifecycleManagerMetrics.removeMetrics(); // all metrics defined by this class are removed
        super.shutdown();
    }

    /**
     * Each call sleeps a full wakeup interval before checking. With a 6 hour frequency, the next
     * run starts between 6 hours and about 6 hours 10 minutes after the previous run ended.
     */
    @Override
    public void doWork() {
        try {            
            log.info("CustomLifecycleManager going to sleep for " + DEFAULT_CLM_THREAD_WAKEUP_INTERVAL_MS + " ms before attempting next run. Last Runtime was " + lastCLMRuntimeInMs);
            Thread.sleep(DEFAULT_CLM_THREAD_WAKEUP_INTERVAL_MS); 
            this.canCLMRunElseThrow();

            // Measured from the end of the previous run, not its start.
            long timeSinceLastClmRun = this.time.milliseconds() - lastCLMRuntimeInMs;
            if (timeSinceLastClmRun > this.config.customLifecycleManagerFrequencyInMs.get()){
                // doOneCLMRun catches its own exceptions. A failed run therefore still advances
                // lastCLMRuntimeInMs, and the next attempt waits the full frequency.
                this.doOneCLMRun();
                lastCLMRuntimeInMs = this.time.milliseconds();
            }
                    
        } catch (InterruptedException e)  {
            // The exception is only logged. Whether the thread keeps looping is decided by
            // ShutdownableThread and the shutdown flag.
            log.info("CustomLifecycleManager was interrupted - Is Shutdown initiated - " + this.isShutdownInitiated() + " Exception thrown - " + e );
        } catch (Exception e) {
            log.info("CustomLifecycleManager got an exception", e);
        }       

    }

    /**
     * Performs one pass over the schedule and the tier topic. currTimeMs is fixed once, so every
     * date comparison in the pass uses the same today even if the pass runs past midnight.
     */
    public void doOneCLMRun() {
        // Maps a deletion date key to topic partitions to scheduled blobs. Every step below reads
        // it, removes entries from it or adds entries to it.
        Map<String, Map<TopicIdPartition, List<BlobMetadata>>> dateToDeletableBlobs = new HashMap<>();
        TierTopicReader tierTopicReader = null;
        long currTimeMs = time.milliseconds();

        try {
            this.canCLMRunElseThrow(); 
            this.isActive.set(true);
            // The failure gauge is cleared at the start of each pass, so it reflects only the
            // latest pass.
            lifecycleManagerMetrics.failureMetric.update(false);

            // Step 1: Get the LifecycleManagerState from the previous run, if any
            log.info("CustomLifecycleManager - Getting lifecycle manager state file");
            // Empty on a first run or when the saved state is unreadable or stale. Later steps
            // then pass null for the state.
            Optional<LifecycleManagerState> stateOpt = this.getLifecycleManagerState(currTimeMs);

            // Step 2: Get every backed up topic's retention
            log.info("CustomLifecycleManager - Getting backup retention for all topics");
            // Contains only topics that exist now. Topics missing from it, such as deleted ones,
            // fall back to DEFAULT_BACKUP_RETENTION_DAYS_DELETED_TOPIC wherever a retention is
            // looked up.
            Map<String,Integer> topicToBackupRetentionInDays = this.getBackupRetentionForAllTopics();

            // Step 3: Process every deletion list, updating the retention of blobs as required
            this.canCLMRunElseThrow(); 
            log.info("CustomLifecycleManager - Processing deletions / retention increases for today + previous days");
            // Lists dated after today are not loaded here. They stay in the store until the run on
            // their date.
            Map<String, List<String>> dateToAllDeletionLists = this.getAllDeletionListsToProcessNow(currTimeMs);

            for (Map.Entry<String, List<String>> entry : dateToAllDeletionLists.entrySet()) {
                String date = entry.getKey();
                List<String> names = entry.getValue();

                for (String name : names) {
                    this.canCLMRunElseThrow(); 

                    log.debug("Load backup objects list for date: " + date + " name: " + name);
                    // The lists accumulate in dateToDeletableBlobs. After each list, due blobs and
                    // rescheduled blobs are removed, so the map keeps only today's not-yet-due
                    // blobs and those moved to later dates.
                    StateManager.loadDeletionList(new StateManagerConfig(tierObjectStore, config.clusterId), date, name, dateToDeletableBlobs);

                    // Runs before the deletion step, so a blob whose topic retention grew is moved
                    // forward instead of being deleted on its old date.
                    this.processRetentionIncreases(currTimeMs, topicToBackupRetentionInDays, dateToDeletableBlobs);
                    List<TierObjectStore.KeyAndVersion> blobsEligibleForDeletionNow = this.retrieveObjectsEligibleForDeletion(currTimeMs, dateToDeletableBlobs);
                    // The list files themselves stay in the store until cleanupOldState deletes
                    // them after the first batch is saved.
                    this.maybeSendDeleteRequests(blobsEligibleForDeletionNow);
                }
            }

            // Step 4: Find the topics whose backup retention period has been reduced
            Map<String, ReductionInRetention> retentionReductions = this.getAnyRetentionPeriodReductions(currTimeMs, stateOpt.orElse(null), topicToBackupRetentionInDays);

            // Step 5: Schedule the segments deleted from the TierTopic, delete what is due and persist the state
            tierTopicReader = this.getTierTopicReader(stateOpt.orElse(null));
            // In the first batch the map still holds today's undeleted blobs from Step 3, so
            // saving writes them into fresh lists and deletes the old ones.
            boolean currentDayBlobsAlreadyLoaded = true; // Step 3 has already loaded the current day
        
            do {
                this.canCLMRunElseThrow();
                // The reader is configured with MAX_DELETE_RECORDS_TO_PROCESS_PER_ITERATION, which
                // bounds how many records each batch works on.
                List<ObjectStoreUtils.DeletionRecord> segments = tierTopicReader.getDeletedSegments();
                log.info("CustomLifecycleManager - Processing retention reductions/ deleting new segments and saving state. Num segments - " + segments.size());
                // Adds each deleted segment to the map under the date of its permanent deletion
                // time.
                this.sortNewlyDeletedSegments(segments, topicToBackupRetentionInDays, retentionReductions, dateToDeletableBlobs);

                // Segments whose deletion time has already passed, for example those of a topic
                // with 0 backup days, are deleted in the same batch that read them.
                List<TierObjectStore.KeyAndVersion> blobsEligibleForDeletionNow = this.retrieveObjectsEligibleForDeletion(currTimeMs, dateToDeletableBlobs);
                this.maybeSendDeleteRequests(blobsEligibleForDeletionNow);

                // Positions are taken before the state is saved. If saving fails, the next run
                // re-reads from the previously saved offsets.
                endOffsets = tierTopicReader.getConsumerPositions(); // persisted with the state below
                
                this.saveStateAndCleanup(currTimeMs, 
                                        stateOpt.orElse(null), 
                                        topicToBackupRetentionInDays,
                                        retentionReductions, 
                                        dateToAllDeletionLists, 
                                        dateToDeletableBlobs, 
                                        currentDayBlobsAlreadyLoaded);
                // The next batch starts from the state just saved, whose latest list names include
                // the lists this batch wrote; a failed read ends the pass rather than starting over.
                stateOpt = Optional.of(StateManager.getState(new StateManagerConfig(tierObjectStore, config.clusterId)));
                // Everything left in memory has just been written to lists, so memory holds no
                // more than one batch at a time.
                dateToDeletableBlobs.clear();
                // In later batches today's lists are not in memory, so saveStateAndCleanup loads
                // the latest one and rewrites it together with the new blobs.
                currentDayBlobsAlreadyLoaded = false;
                this.canCLMRunElseThrow(); 
                // Backs off between batches.
                Thread.sleep(DEFAULT_CLM_THREAD_BACKOFF_INTERVAL_MS);
            } while (tierTopicReader.hasMoreRecordsToConsume());
            log.info("CustomLifecycleManager - Current run has completed");
        } catch (InterruptedException e) {
            // An interruption or shutdown ends the pass without marking it as a failure.
            log.info("CustomLifecycleManager will quit due to exception", e);
        } catch(Exception e) {
            // Losing eligibility raises a RuntimeException from canCLMRunElseThrow. Checking the
            // supplier again keeps that exit from being counted as a failure.
            if (canCLMRun.get()){ // only report a failure while CLM is still allowed to run
                lifecycleManagerMetrics.failureMetric.update(true);
            }
            log.error("CustomLifecycleManager will quit due to exception", e);
        } finally {
            if (tierTopicReader != null) {
                // The reader's consumer is closed whether the pass succeeded, failed or was
                // interrupted.
                tierTopicReader.maybeCloseConsumer();
            }
            this.isActive.set(false);
        }  
    }

    /**
     * Returns the state saved by the last run, or empty when it is missing, unreadable or from a
     * last run more than 14 calendar days apart from today. A version mismatch is rethrown, which
     * aborts the pass.
     */
    public Optional<LifecycleManagerState> getLifecycleManagerState(Long currTimeMs) throws ParseException, StateManager.LifecycleManagerVersionException {
        // Stays null until getState succeeds. Every path that reaches the final return has
        // assigned it.
        LifecycleManagerState state = null;
        DateFormat dateFormat = new SimpleDateFormat(DATE_PATTERN);
        String currentDateStr = StateManager.convertToDateKey(currTimeMs);
        // Parsing the date key gives midnight of today, so the difference below compares whole
        // days rather than times of day.
        Date currentDate = dateFormat.parse(currentDateStr);
        try {
            // Any failure here other than a version mismatch, including a missing state object, is
            // treated as an absent state.
            state = StateManager.getState(new StateManagerConfig(tierObjectStore, config.clusterId));
            String lastRunDateStr = StateManager.convertToDateKey(state.lastRunTimestamp());
            Date lastRunDate = dateFormat.parse(lastRunDateStr);
            // The absolute value means a last-run date after today is also measured by its
            // distance. Example: a last run on day 1 and a current day 16 give 15, which is over
            // 14, so the state is discarded.
            long timeDifferenceInMs = Math.abs(currentDate.getTime() - lastRunDate.getTime());
            // TimeUnit.convert truncates toward zero, so only complete 24-hour spans are counted.
            long timeDifferenceInDays =  TimeUnit.DAYS.convert(timeDifferenceInMs, TimeUnit.MILLISECONDS);            
     
            if (timeDifferenceInDays > 14) {
                log.info("Discarding LifecycleManagerState as it is older than 14 days. Current time: " + currTimeMs + " Last run timestamp: " + state.lastRunTimestamp());
                return Optional.empty(); // State is too old to make any sense. Hence, calling it an empty state
            }

        } catch(StateManager.LifecycleManagerVersionException e) {
            // a state with an unsupported version is not discarded; the caller has to handle it
            throw e;
        }
        catch(Exception e) {
            log.warn("LifecycleManager's state from the previous run does not exist or has been corrupted.", e);
            return Optional.empty();
        }
        log.info("CustomLifecycleManager - Successfully retrieved the LifecycleManagerState from last run at: " + state.lastRunTimestamp());
        return Optional.of(state);
    }

    private void saveStateAndCleanup(Long currTimeMs, 
                                     LifecycleManagerState state,
                                     Map<String,Integer> topicToBackupRetentionInDays,
                                     Map<String, ReductionInRetention> retentionChanges,
                                     Map<String, List<String>> dateToAllDeletionLists,
                                     Map<String, Map<TopicIdPartition, List<BlobMetadata>>> dateToDeletableBlobs,
                                     Boolean currentDayBlobsAlreadyLoaded) 
                throws IOException, ParseException, StateManager.LifecycleManagerVersionException {

        // Parsed to today's midnight so it can be compared with the date of each key.
        DateFormat dateFormat = new SimpleDateFormat(DATE_PATTERN);
        String currentDateStr = StateManager.convertToDateKey(currTimeMs);
        Date currentDate = dateFormat.parse(currentDateStr);

        // find the latest uploaded backup objects list name for each date, using the state saved last: by the last run, or by this run's previous batch
        Map<String, String> dateToLatestDeletionList = StateManager.loadLatestDeletionListNamesFrom(currentDate, state);

        // Each date with remaining blobs is written to one or more backup objects lists, and its
        // latest list name is recorded for the state.
        for (Map.Entry<String, Map<TopicIdPartition, List<BlobMetadata>>> entry : dateToDeletableBlobs.entrySet()) {
            
            String dateStr = entry.getKey();
            Date date = dateFormat.parse(dateStr);
            Map<TopicIdPartition, List<BlobMetadata>> tpIdToBlobsMap = entry.getValue();

            // retrieveObjectsEligibleForDeletion removes every blob dated before today, because
            // its deletion time is earlier than currTimeMs, and drops emptied dates. An earlier
            // date reaching this point is rejected.
            if (date.before(currentDate)) {
                throw new RuntimeException("LifecycleManager must have deleted blobs from prior dates by now");
            }

            // A date whose map is empty has nothing to write, and its recorded latest list name is
            // left as it was.
            if (tpIdToBlobsMap.isEmpty()) {
                // no new blobs were found for this date
                continue;
            }

            boolean listExists = true;
            // A null name means no list has been uploaded for this date, either by the last run or
            // by this run's earlier batches.
            String name = dateToLatestDeletionList.getOrDefault(dateStr,null);
            if (name == null) listExists = false; // means we haven't uploaded anything for this date

            // The list is rewritten under its existing name below, so its stored contents are
            // loaded into memory first to sit next to the new blobs. This is not needed for today
            // in the first batch, because Step 3 already loaded today's lists.
            if (listExists && ( date.after(currentDate) || (date.equals(currentDate) && !currentDayBlobsAlreadyLoaded))) {
                // if a deletion list for the future existed, and memory doesn't have that list's contents, lets load the mem with contents from that file
                StateManager.loadDeletionList(new StateManagerConfig(tierObjectStore, config.clusterId), dateStr, name, dateToDeletableBlobs);
            }

            String nextName = name; // by default the next name = current name
            // For today in the first batch, numbering restarts from the first name.
            // cleanupOldState then deletes only today's old lists numbered above the last one
            // written.
            if (!listExists  || (date.equals(currentDate) && currentDayBlobsAlreadyLoaded)) {
                // start a new list: either no list existed for this date, or the current day's lists were already loaded in this run
                nextName = StateManager.generateNextObjectsListName(null);
            }

            // Updates dateToLatestDeletionList with the last name written for this date.
            this.writeToBackupObjectsList(dateStr, nextName, tpIdToBlobsMap, dateToLatestDeletionList);
        }

       
        // Cleanup happens only in the first batch of a pass, because only then does
        // dateToAllDeletionLists describe lists whose contents were loaded in Step 3.
        if (currentDayBlobsAlreadyLoaded) { 
            // If dateToDeletableBlobs.get(currentDateStr) is null then it means there were no new blobs to backup for this date and thus we have never uploaded anything in this day.
            // as such let us delete the date, from dateToLatestDeletionList, because we don't want to reference the last saved upload.
            boolean wasThereAnyBlobUploadedForCurrentDay = (dateToDeletableBlobs.getOrDefault(currentDateStr, null) != null);
            String lastUploadedListForCurrentDate = null;

            if (!wasThereAnyBlobUploadedForCurrentDay) {
                // cleanupOldState will delete all of today's old lists, so the state must not
                // point at one of them.
                dateToLatestDeletionList.remove(currentDateStr);
            } else {
                // means we did upload stuff for today. and we want the latest file's name
                lastUploadedListForCurrentDate = dateToLatestDeletionList.getOrDefault(currentDateStr, null); // there is no harm in it being null. 
            }

            // Passing null makes cleanupOldState delete every listed list for today as well as
            // every list for earlier dates.
            this.cleanupOldState(currTimeMs, dateToAllDeletionLists, lastUploadedListForCurrentDate); // we can pass in a null
        }

        // Now we have to process lastRunTimeStamp , retentionData
        ByteBuffer buf = StateManager.serializeState(currTimeMs, 
                endOffsets, 
                topicToBackupRetentionInDays, 
                retentionChanges, 
                dateToLatestDeletionList);
        StateManager.putStateBufToObjectStore(new StateManagerConfig(tierObjectStore, config.clusterId), buf);

    }
       
    /**
     * Splits one date's blobs into lists of at most MAX_OBJECTS_IN_BACKUP_LIST objects, and a list
     * may contain several partitions. Example: 25,000 blobs are written as name, the next name and
     * the one after it, holding 10,000, 10,000 and 5,000 blobs. The map then records the third
     * name.
     */
    private void writeToBackupObjectsList(String date, String name, 
            Map<TopicIdPartition, List<BlobMetadata>> tpIdToBlobs,
            Map<String, String> dateToLatestDeletionList) throws IOException {
        Map<TopicIdPartition, List<BlobMetadata>> partitionedData = new HashMap<>();
        long count = 0;
        
        for (Map.Entry<TopicIdPartition, List<BlobMetadata>> tpIdToBlobsEntry : tpIdToBlobs.entrySet()) {
            TopicIdPartition tpId = tpIdToBlobsEntry.getKey();
            List<BlobMetadata> blobs = tpIdToBlobsEntry.getValue();
       
            for (BlobMetadata blob : blobs) {
                // partitionedData is cleared after each upload, so a partition split across two
                // lists appears in both.
                partitionedData.putIfAbsent(tpId,  new ArrayList<BlobMetadata>());
                partitionedData.get(tpId).add(blob);
                count++;
    
                if (count >= MAX_OBJECTS_IN_BACKUP_LIST) {
                    log.debug("Upload the backup objects list with " + count + " objects");
                    ByteBuffer buf = StateManager.serializeBackupObjectsList(partitionedData);
                    StateManager.putBackedUpObjectsListBufToObjectStore(new StateManagerConfig(tierObjectStore, config.clusterId), buf, date, name);
                    partitionedData.clear();
                    // Recorded after each upload, so the map names the newest list written so far.
                    dateToLatestDeletionList.put(date, name);
                    // If no blobs remain, the generated name goes unused and is not recorded.
                    name = StateManager.generateNextObjectsListName(name); // the next upload goes to a new list
                    count = 0;
                }
            } // all blobs for the tpId handled
        }

        // Zero remaining blobs means the last upload was a full list, or there was nothing to
        // write.
        if (count > 0) { // upload the remaining blobs that did not fill a whole list
            log.debug("Upload the backup objects list with " + count + " objects");
            ByteBuffer buf = StateManager.serializeBackupObjectsList(partitionedData);
            StateManager.putBackedUpObjectsListBufToObjectStore(new StateManagerConfig(tierObjectStore, config.clusterId), buf, date, name);
            dateToLatestDeletionList.put(date, name);
        }
    }

    /**
     * Deletes the list files whose contents were loaded in Step 3, except today's lists that the
     * first batch overwrote under the same names.
     */
    private void cleanupOldState(Long currTimeMs, 
                                 Map<String, List<String>> dateToAllDeletionLists,
                                 String lastUploadedListForCurrDate) {
        String currentDateStr = StateManager.convertToDateKey(currTimeMs);
        // Only today's entry is trimmed. Every name listed for an earlier date is deleted, because
        // all of those blobs were removed from memory or rewritten under later dates.
        if (dateToAllDeletionLists.containsKey(currentDateStr) && lastUploadedListForCurrDate != null) {

            List<String> oldListsForCurrentDate = dateToAllDeletionLists.get(currentDateStr);
            List<String> disposableListsForCurrentDate = new ArrayList<>();

            // List names are parsed as integers. Example: old lists 0 to 3 for today and a last
            // written name of 1 leave 2 and 3 to delete, while 0 and 1 now hold the new contents.
            int thresholdIndex = Integer.parseInt(lastUploadedListForCurrDate);
            for (String fileName : oldListsForCurrentDate) {
                int index = Integer.parseInt(fileName);
                if (index > thresholdIndex) {
                  disposableListsForCurrentDate.add(fileName);
                }
            }
            dateToAllDeletionLists.put(currentDateStr, disposableListsForCurrentDate);
        }

        List<TierObjectStore.KeyAndVersion> keys = new ArrayList<>();
        for (Map.Entry<String, List<String>> entry: dateToAllDeletionLists.entrySet()) {
            String dateStr = entry.getKey();
            List<String> names = entry.getValue();

            for (String name : names) {
                TierObjectStore.BackupObjectsListMetadata metadata = new TierObjectStore.BackupObjectsListMetadata(config.clusterId, dateStr, name);
                // The key is built with an empty prefix, matching the keys whose dates and names
                // were read in getAllDeletionListsToProcessNow.
                String keyPath = metadata.toPath("", TierObjectStore.FileType.BACKUP_OBJECTS_LIST);
                // The single-argument KeyAndVersion carries no version id.
                keys.add(new TierObjectStore.KeyAndVersion(keyPath));
            }
        }

        // When nothing is listed, no delete request is sent.
        if (!keys.isEmpty()) {
            keys.forEach(k -> log.debug("Deleting the following backup object list: " + k.key()));
            tierObjectStore.deleteVersions(keys);
        }
    }

    /**
     * Schedules each deleted segment at its record's creation time plus the topic's backup days.
     * Example: 7 days from a creation time T gives T+7d, filed under the date key of T+7d.
     */
    private void sortNewlyDeletedSegments(List<ObjectStoreUtils.DeletionRecord> deletedSegments,
                                          Map<String, Integer> topicToBackupRetentionInDays,                              
                                          Map<String, ReductionInRetention> retentionChanges,
                                          Map<String, Map<TopicIdPartition, List<BlobMetadata>>> dateToDeletionLists
                                          ) {
        log.debug("Number of deleted objects to process " +  deletedSegments.size());
        for (ObjectStoreUtils.DeletionRecord segment : deletedSegments) {
            TopicIdPartition topicIdPartition = segment.getTopicIdPartition();
            String topic = topicIdPartition.topic();

            int backupRetentionInDays = -1;
            long minDeletionTimestamp = -1;

            // During a reduction, the stepped-down noted retention is used instead of the new
            // lower value.
            if (retentionChanges.containsKey(topic)) {
                // a retention reduction is ongoing for this topic
                backupRetentionInDays = retentionChanges.get(topic).lastNotedRetentionValueInDays;
                minDeletionTimestamp = retentionChanges.get(topic).minDeletionTimestamp;
            } else {
                // Topics absent from the current retention map, for example deleted ones, get
                // DEFAULT_BACKUP_RETENTION_DAYS_DELETED_TOPIC.
                backupRetentionInDays = topicToBackupRetentionInDays.getOrDefault(topic, 
                                                                    DEFAULT_BACKUP_RETENTION_DAYS_DELETED_TOPIC);
            }
           
            // With 0 days the deletion time equals the creation time, so the segment is due in the
            // same batch.
            Long backupRetentionInMs = TimeUnit.DAYS.toMillis(backupRetentionInDays);
            long permanentDeletionTimeInMs = segment.getCreationTime() + backupRetentionInMs;
            // Example: a 7-to-3 reduction noticed on day 10 sets the minimum to the end of day 17.
            // A segment created on day 12 with 5 noted days would land on day 17 before that
            // minimum, so it moves to the minimum.
            if (retentionChanges.containsKey(topic) && (permanentDeletionTimeInMs < minDeletionTimestamp)) {
                permanentDeletionTimeInMs = minDeletionTimestamp; // never delete before the reduction's minimum deletion time
            }

            // The retention used is stored with the blob, so processRetentionIncreases can later
            // compare it with the topic's current retention.
            addToDeletionList(topicIdPartition, segment.getObjectId(), permanentDeletionTimeInMs, backupRetentionInDays, dateToDeletionLists);
        }
    }

    /**
     * Gets the names of all backup objects lists for the current day or past days, grouped by date
     * @throws ParseException 
     */
    private Map<String, List<String>> getAllDeletionListsToProcessNow(Long currTimeMs) throws ParseException {

        // The date key is parsed to midnight, so same-day keys compare as equal.
        DateFormat dateFormat = new SimpleDateFormat(DATE_PATTERN);
        String currentDateStr = StateManager.convertToDateKey(currTimeMs);
        Date currentDate = dateFormat.parse(currentDateStr);

        final String defaultName = "";
        // This object is created only to call its key-parsing methods on each listed key.
        TierObjectStore.BackupObjectsListMetadata backupObjectsListMetadata = new TierObjectStore.BackupObjectsListMetadata(config.clusterId, defaultName, defaultName);

        // Returns the names of every backup objects list stored for this cluster.
        java.util.Set<String> backupObjectsListNames = ObjectStoreUtils.getBackupObjectListNames(tierObjectStore, config.clusterId);

        Map<String, List<String>> dateToAllObjectLists = new HashMap<>();

        log.debug("Names of all backup object lists: " + backupObjectsListNames);

        for (String key : backupObjectsListNames) {
            String dateStr = backupObjectsListMetadata.getDateFromKey(key);
            Date date = dateFormat.parse(dateStr);
            String name = backupObjectsListMetadata.getListNameFromKey(key);

            // Lists dated after today are skipped. Each returned name is loaded in Step 3 and
            // later deleted by cleanupOldState.
            if ( date.before(currentDate) || date.equals(currentDate)) {
                log.debug("Deletion list for current or past day: " + key + " " + dateStr + " " + name);
                dateToAllObjectLists.putIfAbsent(dateStr, new ArrayList<String>());
                dateToAllObjectLists.get(dateStr).add(name);
            }
        }

        return dateToAllObjectLists;

    }

    /**
     * For dates up to today, moves a blob whose stored retention is lower than its topic's current
     * retention to a later date. Example: a blob due on day 20 with 3 days, for a topic now at 7,
     * gains 4 days and is due on day 24 at the same time of day. Blobs with a higher stored
     * retention keep their date.
     */
    private  void processRetentionIncreases(Long currTimeMs, 
                                            Map<String, Integer> topicToBackupRetentionDays,
                                            Map<String, Map<TopicIdPartition, List<BlobMetadata>>> dateToDeletionLists )
                                             throws ParseException {

        // Moved blobs are collected here and merged after the loop, because adding dates to
        // dateToDeletionLists while iterating it would break the iterator.
        Map<String, Map<TopicIdPartition, List<BlobMetadata>>> tempLists = new HashMap<>();
        DateFormat dateFormat = new SimpleDateFormat(DATE_PATTERN);
        String currentDateStr = StateManager.convertToDateKey(currTimeMs);
        Date currentDate = dateFormat.parse(currentDateStr);

        Iterator<Map.Entry<String, Map<TopicIdPartition, List<BlobMetadata>>>> dateToDeletionListsIter = dateToDeletionLists.entrySet().iterator();
        Long countRetentionIncreases = 0L;

        while (dateToDeletionListsIter.hasNext()) {
            Map.Entry<String, Map<TopicIdPartition, List<BlobMetadata>>> dateToDeletionListsEntry = dateToDeletionListsIter.next();
            String dateStr = dateToDeletionListsEntry.getKey();
            Date date = dateFormat.parse(dateStr);

            // Future dates are left alone. Their blobs are checked again in the run on their own
            // date.
            if (date.after(currentDate)) {
                // can't process beyond today.
                continue;
            }

            Map<TopicIdPartition, List<BlobMetadata>> tpIdToBlobsMap = dateToDeletionListsEntry.getValue();
            Iterator<Map.Entry<TopicIdPartition, List<BlobMetadata>>> tpIdToBlobsIter = tpIdToBlobsMap.entrySet().iterator();
    
            while (tpIdToBlobsIter.hasNext()) {
                Map.Entry<TopicIdPartition, List<BlobMetadata>> tpIdToBlobs = tpIdToBlobsIter.next();
                TopicIdPartition tpId = tpIdToBlobs.getKey();
                Iterator<BlobMetadata> blobsIter = tpIdToBlobs.getValue().iterator();

                // A topic with no current retention is compared against
                // DEFAULT_BACKUP_RETENTION_DAYS_DELETED_TOPIC, so a deleted topic's blobs with
                // fewer days are also extended.
                Integer currentRetentionDays = topicToBackupRetentionDays.getOrDefault(tpId.topic(), DEFAULT_BACKUP_RETENTION_DAYS_DELETED_TOPIC );
        
                while (blobsIter.hasNext()) {
                    BlobMetadata blob = blobsIter.next();
                    if (blob.retentionDays < currentRetentionDays) {
                        // now we have to increase the deletion time. 
                        int delta = currentRetentionDays - blob.retentionDays;
                        // The int delta is multiplied by a long, so the product does not overflow.
                        // The new date can still be today or earlier, and such a blob is then
                        // deleted in the same pass.
                        Long newTimeForDeletion = blob.timeForDeletionMs + delta * ONE_DAY_IN_MS; // new deletion time

                        String newDateForDeletion = StateManager.convertToDateKey(newTimeForDeletion);
                        tempLists.putIfAbsent(newDateForDeletion, new HashMap<>());
                        Map<TopicIdPartition, List<BlobMetadata>> futureList =  tempLists.get(newDateForDeletion);
                        futureList.putIfAbsent(tpId, new ArrayList<>());
                        futureList.get(tpId).add(new BlobMetadata(blob.objectId, newTimeForDeletion, currentRetentionDays)); 

                        // delete this blob from the list, because we have created an entry for this for the correct deletion time
                        blobsIter.remove();

                        countRetentionIncreases += 1;
                    } 
                } // ends while
                // Emptied partitions and dates are removed, so later steps see only entries that
                // still hold blobs.
                if (tpIdToBlobs.getValue().isEmpty()) {
                    tpIdToBlobsIter.remove();
                }
            } // ends tpId while loop
           
            if (dateToDeletionListsEntry.getValue().isEmpty()) {
               dateToDeletionListsIter.remove();
            }
            
        }

        log.info("Number of blobs with increased retention " + countRetentionIncreases);
        // transfer all required items from tempLists to dateToDeletionLists
        for (Map.Entry<String, Map<TopicIdPartition, List<BlobMetadata>>> entry : tempLists.entrySet()) {
            String date = entry.getKey();
            Map<TopicIdPartition, List<BlobMetadata>> tpIdToBlobsTempMap = entry.getValue();
            // The new date may already exist in the map, in which case the moved blobs are
            // appended to its partitions.
            dateToDeletionLists.putIfAbsent(date, new HashMap<>());
            Map<TopicIdPartition, List<BlobMetadata>> tpIdToBlobsMap = dateToDeletionLists.get(date);

            for (Map.Entry<TopicIdPartition, List<BlobMetadata>> entry2 : tpIdToBlobsTempMap.entrySet()) {
                TopicIdPartition tpId = entry2.getKey();
                List<BlobMetadata> blobs = entry2.getValue();
                tpIdToBlobsMap.putIfAbsent(tpId, new ArrayList<BlobMetadata>());
                tpIdToBlobsMap.get(tpId).addAll(blobs);
            }
        }
    }

    /**
     * Collects every stored version of each blob that is due at currTimeMs and removes those blobs
     * from the map. Blobs of today that are not yet due stay in memory to be written back by
     * saveStateAndCleanup.
     */
    public List<TierObjectStore.KeyAndVersion> retrieveObjectsEligibleForDeletion(Long currTimeMs,
            Map<String, Map<TopicIdPartition, List<BlobMetadata>>> dateToDeletableBlobs ) throws ParseException, InterruptedException {
     
        List<TierObjectStore.KeyAndVersion> deletionList = new ArrayList<>();
        DateFormat dateFormat = new SimpleDateFormat(DATE_PATTERN);
        String currentDateStr = StateManager.convertToDateKey(currTimeMs);
        Date currentDate = dateFormat.parse(currentDateStr);

        // now let us process deletable Blobs 1 day at a time
        Iterator<Map.Entry<String, Map<TopicIdPartition, List<BlobMetadata>>>> dateToDeletableBlobsIter = dateToDeletableBlobs.entrySet().iterator();

        while (dateToDeletableBlobsIter.hasNext()) {
            Map.Entry<String, Map<TopicIdPartition, List<BlobMetadata>>> dateToDeletableBlobsEntry = dateToDeletableBlobsIter.next();
            String dateStr = dateToDeletableBlobsEntry.getKey();
            Date date = dateFormat.parse(dateStr);

            // Blobs filed under a later date are not inspected, because their deletion time falls
            // after today.
            if (date.after(currentDate)) {
                // cant delete in the future.
                continue;
            }

            Map<TopicIdPartition, List<BlobMetadata>> tpIdToBlobs = dateToDeletableBlobsEntry.getValue();
            Iterator<Map.Entry<TopicIdPartition, List<BlobMetadata>>> tpIdToBlobsIter = tpIdToBlobs.entrySet().iterator();
            
            while (tpIdToBlobsIter.hasNext()){
                Map.Entry<TopicIdPartition, List<BlobMetadata>> tpIdToBlobsEntry = tpIdToBlobsIter.next();
                TopicIdPartition tpId = tpIdToBlobsEntry.getKey();
                Iterator<BlobMetadata> blobsIter = tpIdToBlobsEntry.getValue().iterator();

                while (blobsIter.hasNext()) {
                    // Checked per blob. An abort here throws before the collected keys are
                    // returned, so none of them are sent.
                    this.canCLMRunElseThrow();
                    
                    BlobMetadata blob = blobsIter.next();
                    
                    // Only today's entries can reach this check, because earlier dates have
                    // deletion times before currTimeMs.
                    if (blob.timeForDeletionMs > currTimeMs) {
                        continue;  // not time yet. this object cant be deleted yet.
                    }

                    try {
                        // collect every version of every object belonging to this segment
                        Map<String, List<VersionInformation>> allBlobsWithVersions = ObjectStoreUtils.verifyObjectNotLive(tierObjectStore,
                                                                                            tpId, UUID.fromString(blob.objectId) );

                        for (Map.Entry<String, List<VersionInformation>> blobWithVersions : allBlobsWithVersions.entrySet()) {
                            String blobKey = blobWithVersions.getKey();
                            List<VersionInformation> versions = blobWithVersions.getValue();
                            
                            for (VersionInformation version : versions) {
                                // Each version of each key becomes its own KeyAndVersion, so one
                                // segment can produce several delete entries.
                                deletionList.add(new TierObjectStore.KeyAndVersion(blobKey, version.getVersionId()));
                            } 
                        }

                    } catch (IllegalArgumentException e) {
                        // An IllegalArgumentException is only logged, so the blob is dropped from
                        // the schedule without any delete being queued.
                        log.error(e.getMessage());
                    } finally { 
                        // the blob is removed from the in-memory list in both cases
                        blobsIter.remove();
                    }
                }

                // Emptied partitions and dates are removed, which keeps earlier dates out of
                // saveStateAndCleanup.
                if (tpIdToBlobsEntry.getValue().isEmpty()) {
                    tpIdToBlobsIter.remove();
                }
            }

            if (dateToDeletableBlobsEntry.getValue().isEmpty()) {
                dateToDeletableBlobsIter.remove();
            }      
        }

        log.debug("Number of objects eligible for immediate deletion: " + deletionList.size());

        return deletionList;
    }

    private Map<String,Integer> getBackupRetentionForAllTopics() throws ExecutionException, InterruptedException {
        Map<String,Long> topicToRetentionMs = this.getKafkaTopicRetentionMs();
       
        // Converts retention.ms to backup days for every current non-internal topic.
        return LifecycleManager.getBackupRetentionInDaysForAllTopics(topicToRetentionMs);
    }

    /**
     * Works out each topic's ongoing retention reduction from the saved retention data and the
     * current backup days. Topics that no longer exist are skipped, and a retention that grew is
     * not recorded here.
     */
    public Map<String,ReductionInRetention> getAnyRetentionPeriodReductions(
                Long currentTime, 
                LifecycleManagerState state, 
                Map<String, Integer> backupRetentionInDays) 
                                                                        throws ParseException {

        Map<String,ReductionInRetention> retentionChanges = new HashMap<>();
        // Without a saved state there is no earlier retention to compare against, so every topic
        // uses its current retention directly.
        if (state == null) {
            return retentionChanges;  // retention changes are not maintained specifically if state is absent
        }

        for (int i = 0; i < state.retentionDataLength(); i++) {
            TopicRetentionData topicState = state.retentionData(i);
            String topicName = topicState.topic();

            if (backupRetentionInDays.containsKey(topicName)) {
                int desiredRetentionInDays = backupRetentionInDays.get(topicName);
                int lastNotedRetentionInDays = topicState.currentRetentionInDays();
                
                Long minDeletionTimestamp = topicState.ongoingReductionMinDeletionTimestamp();
                Long changeRecordTimestamp = topicState.reductionRecordTimestamp(); 

                // A topic is considered if its retention changed or a reduction is already
                // recorded, where -1 means no reduction record.
                if (lastNotedRetentionInDays != desiredRetentionInDays || changeRecordTimestamp != -1) {
                    // If the retention rose above the noted value, the topic is left out of the
                    // map, which ends any recorded reduction.
                    if (lastNotedRetentionInDays >= desiredRetentionInDays) {
                        ReductionInRetention change;
                        // Example: a new reduction from 7 days noticed on day 10 at 09:00 gives
                        // day 17 at 09:00, rounded up to the last millisecond of day 17.
                        if (changeRecordTimestamp == -1) {
                            // a new retention reduction is noticed
                            minDeletionTimestamp = (currentTime) + lastNotedRetentionInDays * ONE_DAY_IN_MS;
                            // round up to the last millisecond of that day
                            minDeletionTimestamp = LifecycleManager.getLastMillisecondForTheDay(minDeletionTimestamp);

                            change = new ReductionInRetention(topicName, lastNotedRetentionInDays, desiredRetentionInDays, 
                                    minDeletionTimestamp, currentTime, false);
                        } else {
                            // an ongoing reduction: step the noted retention down by the days elapsed since it was recorded
                            long daysSinceLastRun = durationInDays(changeRecordTimestamp, currentTime);
                            if (daysSinceLastRun > 0) {
                                if (lastNotedRetentionInDays > desiredRetentionInDays) {
                                    // Example: 7 noted, 3 desired, and 2 days elapsed give 5 and
                                    // not complete. With 5 days elapsed, 2 would fall below 3, so
                                    // the value is clamped to 3 and marked complete.
                                    boolean changeHasCompleted = (lastNotedRetentionInDays - (int) daysSinceLastRun) < desiredRetentionInDays;
                                    lastNotedRetentionInDays = Math.max(lastNotedRetentionInDays - (int) daysSinceLastRun, desiredRetentionInDays);
                                    
                                    change = new ReductionInRetention(topicName, lastNotedRetentionInDays, desiredRetentionInDays, 
                                    minDeletionTimestamp, currentTime, changeHasCompleted);
                                } else {
                                    // the reduction has completed
                                    change = new ReductionInRetention(topicName, lastNotedRetentionInDays, desiredRetentionInDays, 
                                            minDeletionTimestamp, currentTime, true);
                                }
                            } else { // same day - keep the recorded values
                                // The old timestamp is kept on a same-day run, so elapsed days
                                // keep counting from the last actual step.
                                change = new ReductionInRetention(topicName, lastNotedRetentionInDays, desiredRetentionInDays,
                                minDeletionTimestamp, changeRecordTimestamp, false);
                            }
                        }
                        // Each entry is read by sortNewlyDeletedSegments and serialized into the
                        // state.
                        retentionChanges.put(topicName, change);
                    } 
                }
            }
        }
        log.info("Number of topics whose backup retention period has reduced " + retentionChanges.size());
        return retentionChanges;
    }

    /**
     * Example: 2,500 keys are sent as the ranges 0 to 1,000, 1,000 to 2,000 and 2,000 to 2,500. An
     * empty list gives endIndex 0 and sends nothing.
     */
    private void maybeSendDeleteRequests(List<TierObjectStore.KeyAndVersion> blobsEligibleForDeletionNow) throws InterruptedException {
        // deletes are sent in batches of DEFAULT_DELETION_BATCH_SIZE_PER_ITERATION objects
        
        int startIndex = 0;
        int endIndex = Math.min(startIndex + DEFAULT_DELETION_BATCH_SIZE_PER_ITERATION, blobsEligibleForDeletionNow.size());
        
        while(startIndex < endIndex) {
            // Checked before each batch, so an abort leaves the remaining batches unsent.
            this.canCLMRunElseThrow();
            // subList is a view of the caller's list and is not copied.
            List<TierObjectStore.KeyAndVersion> subset = blobsEligibleForDeletionNow.subList(startIndex, endIndex);
            tierObjectStore.deleteVersions(subset);

            startIndex +=  DEFAULT_DELETION_BATCH_SIZE_PER_ITERATION;
            endIndex = Math.min(startIndex + DEFAULT_DELETION_BATCH_SIZE_PER_ITERATION, blobsEligibleForDeletionNow.size());
        }
    }

    /**
     * Returns the last millisecond of the day of the given time, using the default time zone of
     * SimpleDateFormat. Example: 10:00 on day 5 gives 23:59:59.999 on day 5.
     */
    private static Long getLastMillisecondForTheDay(Long timeInMs) throws ParseException {
        // Adding a day and formatting as yyyyMMdd drops the time of day. Parsing the result gives
        // midnight of the next day, and subtracting 1 ms gives the end of the original day.
        DateFormat dateFormat = new SimpleDateFormat(DATE_PATTERN);
        long timePlusOneDayInMs = timeInMs + ONE_DAY_IN_MS;
        Date timePlusOneDay = new Date(timePlusOneDayInMs);

        String zeroHoursTimePlusOneDayStr = dateFormat.format(timePlusOneDay);
        Date zeroHoursTimePlusOneDay = dateFormat.parse(zeroHoursTimePlusOneDayStr);

        return zeroHoursTimePlusOneDay.getTime() -1L ;
    }

    private String extractPrefix(String fullName) {
        if (fullName == null) return null;
        String ext = "." + TierObjectStore.FileType.BACKUP_OBJECTS_LIST.suffix();
        int indexOfExt = fullName.indexOf(ext);
        if (indexOfExt != -1) {
            return fullName.substring(0, indexOfExt);
        }
        else {
            throw new RuntimeException(fullName + " is not a valid name for backup objects list");
        }
    }

    /**
     * This method returns the number of calendar days between the dates
     * of timeA and timeB.
     * Returns 2 for 
     * timeA - 09:00 Feb 1
     * timeB - 11:01 Feb 3
     */
    private long durationInDays(Long timeA, Long timeB) {
        // A later timeA is rejected with IllegalArgumentException, which aborts the pass from
        // getAnyRetentionPeriodReductions.
        if (timeA > timeB) {
            throw new IllegalArgumentException("timeA: " + timeA + " must be less or equal to timeB: " + timeB);
        }

        // Formatting to dates in the default time zone discards the time of day before the
        // LocalDate difference is taken.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");

        Date dateA = new Date(timeA);
        String dateAStr = dateFormat.format(dateA);

        Date dateB = new Date(timeB);
        String dateBStr = dateFormat.format(dateB);

        LocalDate localDateA = LocalDate.parse(dateAStr); // defaults to DateTimeFormatter.ISO_LOCAL_DATE;
        LocalDate localDateB = LocalDate.parse(dateBStr);
    
        return ChronoUnit.DAYS.between(localDateA, localDateB);
    }
     
    /**
     * Polls every 500 ms. After 13 failed sleeps, about 6.5 seconds, it throws. It returns early
     * without throwing once shutdown has been initiated.
     */
    public void waitForTierTopicToBeAvailable() throws InterruptedException {
        int numRetries = 0;
        while (!this.isTierTopicAvailable.get() && !this.isShutdownInitiated()) {
            if (numRetries > DEFAULT_RETRIES_FOR_TIER_TOPIC_MANAGER) {
                throw new RuntimeException("Lifecycle Manager did not start because TierTopicManager is not ready after multiple retries");
            }
            log.debug("Lifecycle Manager will back off as TierTopicManager is not ready");
            this.sleep(500L);
            numRetries += 1;
        }
        log.info("Starting Lifecycle Manager at brokerId: " + config.brokerId);
    }
  
    /**
     * Files a blob under the date key of its deletion time, then under its partition.
     */
    private void addToDeletionList(TopicIdPartition topicIdPartition, 
            UUID objectId, 
            Long deletionTime,
            Integer retentionDays, 
            Map<String, Map<TopicIdPartition, List<BlobMetadata>>> dateToDeletionLists) {
        // blobs are grouped by the date of their deletion, then by topic partition

        String dateKey = StateManager.convertToDateKey(deletionTime);
        dateToDeletionLists.putIfAbsent(dateKey, new HashMap<>());
        Map<TopicIdPartition, List<BlobMetadata>> tpIdToBlobs = dateToDeletionLists.get(dateKey);
        tpIdToBlobs.putIfAbsent(topicIdPartition, new ArrayList<>());
        tpIdToBlobs.get(topicIdPartition).add(new BlobMetadata(objectId.toString(), deletionTime, retentionDays));
    }

    /**
     * Builds a temporary Admin client from the inter-broker bootstrap.servers setting, lists
     * non-internal topics, and describes all their configs in one request.
     */
    public Map<String,Long> getKafkaTopicRetentionMs() throws ExecutionException, InterruptedException {
        Map<String,Long> retentionConfig = new HashMap<>();
        String bootstrapServers = (String)config.interBrokerClientConfigs.get().get("bootstrap.servers");
        
        Properties props = new Properties();
        props.setProperty("bootstrap.servers", bootstrapServers);
        
        Admin admin = null;
        try {
            log.debug("Creating Admin with following properties: " + props);
            admin = Admin.create(props);
            ListTopicsResult allTopics = admin.listTopics(new ListTopicsOptions().listInternal(false));
            java.util.Set<String> topicNames = allTopics.names().get();

            Collection<ConfigResource> resources = topicNames.stream()
                                    .map(name -> new ConfigResource(ConfigResource.Type.TOPIC, name))
                                    .collect(Collectors.toSet());
    
            Map<ConfigResource,KafkaFuture<Config>> configs = admin.describeConfigs(resources).values();
    
            for (String topic : topicNames) {
                Config topicConfig =  configs.get(new ConfigResource(ConfigResource.Type.TOPIC, topic)).get();
                // retention.ms is parsed as a long, and -1 is kept as is for
                // getBackupRetentionInDaysForAllTopics to interpret.
                retentionConfig.put(topic, Long.parseLong(topicConfig.get("retention.ms").value()));              
            }
        } 
        catch (ExecutionException | InterruptedException e) {
            log.error("Admin received an exception while getting topic configuration", e);
            // Rethrown so that doOneCLMRun aborts the pass rather than scheduling with missing
            // retentions.
            throw e;
        }
        finally {
            if (admin != null) {
                // The client is closed on every path, including failures.
                admin.close();
            }
        } 
        log.debug("Number of (non internal) topics in the cluster " + retentionConfig.size());
        retentionConfig.forEach((key, value) -> log.debug("[Describe Config] Topic: " + key + " retention.ms: " + value));
        
        return retentionConfig;
    }

    /**
     * Reports whether doOneCLMRun is currently in progress.
     */
    public boolean isLifecycleManagerActive() {
        return this.isActive.get();
    }

    /**
     * Eligibility is checked before interruption, so a broker that lost eligibility exits with a
     * RuntimeException even while it is being interrupted.
     */
    private void canCLMRunElseThrow() throws InterruptedException {
        if (!this.canCLMRun.get()) {
            // a plain RuntimeException marks this as a non-fatal exit
            throw new RuntimeException("Controller is not active at this broker. CustomLifecycleManager must exit. This is NOT a fatal exception");
        }

        // Thread.interrupted clears the interrupt flag, and the InterruptedException thrown here
        // carries the signal from then on.
        if (Thread.interrupted() || this.isShutdownInitiated()) {
            throw new InterruptedException("CustomLifecycleManager thread has been interrupted");
        }
    }

    /// backup retention is capped at 7 days, kept as is from 3 days up and 0 below that
    public static Map<String, Integer> getBackupRetentionInDaysForAllTopics(Map<String,Long> latestRetentionConfigs) {
        // Example: -1 gives 7, and 30 days gives 7. Five days gives 5. A value of 36 hours
        // truncates to 1 day and gives 0. Any other negative value also gives 0.
        Map<String, Integer> topicToBackupRetentionInDays = new HashMap<>();
        for (Map.Entry<String, Long> entry : latestRetentionConfigs.entrySet()) {
            Long topicRetentionMs = entry.getValue();
            int backupSegmentRetentionInDays;
            if (topicRetentionMs == -1) { 
                // "-1" means unlimited topic retention
                backupSegmentRetentionInDays = DEFAULT_BACKUP_RETENTION_DAYS_DELETED_TOPIC;
                topicToBackupRetentionInDays.put(entry.getKey(), backupSegmentRetentionInDays);
            } else {
                long topicRetentionInDays = TimeUnit.MILLISECONDS.toDays(topicRetentionMs);
    
                if (topicRetentionInDays >= DEFAULT_BACKUP_RETENTION_DAYS_DELETED_TOPIC) {
                    // keep 7 days
                    backupSegmentRetentionInDays = DEFAULT_BACKUP_RETENTION_DAYS_DELETED_TOPIC;
                } else if (topicRetentionInDays >= 3){
                    // keep what the original retention was.
                    backupSegmentRetentionInDays = (int) topicRetentionInDays;
                } else {
                    // the topic's retention is too small to keep a backup
                    backupSegmentRetentionInDays = 0;
                }
                topicToBackupRetentionInDays.put(entry.getKey(), backupSegmentRetentionInDays);
            }
            
        }
        return topicToBackupRetentionInDays;
    }

    /**
     * Returns the saved tier offsets, or an empty list when there is no state or the saved count
     * differs from the configured partition count. The reader then starts without saved positions.
     */
    private List<Long> loadTierOffsets(LifecycleManagerState state) {
        
        List<Long> tierOffsets = new ArrayList<>();
        if (state != null) {
            if (state.tierOffsetsLength() == this.config.tierMetadataNumPartitions.shortValue()) {
                for (int i = 0; i < state.tierOffsetsLength(); i++) {
                    tierOffsets.add(state.tierOffsets(i));
                }
            }
        }
        return tierOffsets;
    }

    private TierTopicReader getTierTopicReader(LifecycleManagerState state) {
        List<Long> tierOffsets = loadTierOffsets(state);
        return createTierTopicReader(tierOffsets);
    }

    /**
     * The reader reports consumer lag through the metric callback and uses canCLMRun and
     * isShutdownInitiated to stop its own reads.
     */
    public TierTopicReader createTierTopicReader(List<Long> tierOffsets) {
        return new TierTopicReader(new TierTopicReaderConfig(config.interBrokerClientConfigs,
                config.clusterId,
                config.brokerId,
                config.tierMetadataNumPartitions.shortValue(),
                config.tierMetadataMaxPollMs,
                tierOffsets,
                MAX_DELETE_RECORDS_TO_PROCESS_PER_ITERATION,
                value -> lifecycleManagerMetrics.consumerLagMetric.update(value),
                canCLMRun,
                this::isShutdownInitiated,
                time));
    }


    /**
     * Only these two settings are registered as dynamically reconfigurable.
     */
    public static Set<String> reconfigurableConfigs =   JavaConverters.asScalaSet(new HashSet<String> (
                                                        Arrays.asList(new String[] {
                                                            KafkaConfig.CustomLifecycleManagerEnabledProp(),
                                                            KafkaConfig.CustomLifecycleManagerFrequencyInHoursProp()
                                                        })
                                                    ));

    @Override
    public scala.collection.Set<String> reconfigurableConfigs() {
        return reconfigurableConfigs;
    }

    /**
     * Rejects a negative run frequency.
     */
    @Override
    public void validateReconfiguration(KafkaConfig newConfig) {
        // Zero passes validation.
        if (newConfig.confluentConfig().customLifecycleManagerFrequencyInHours() < 0) {
            throw new ConfigException(String.format("%s should not be less than 0", KafkaConfig.CustomLifecycleManagerFrequencyInHoursProp()));
        }
    }

    /**
     * Nothing is done here. doWork reads the run frequency through
     * customLifecycleManagerFrequencyInMs.get() at every wakeup.
     */
    @Override
    public void reconfigure(KafkaConfig oldConfig, KafkaConfig newConfig) {
    }

    /**
     * Per-topic reduction progress, built by getAnyRetentionPeriodReductions, read by
     * sortNewlyDeletedSegments and serialized into the state.
     */
    public static class ReductionInRetention {
        String topicName;
        /**
         * The retention applied to newly deleted segments while the reduction is in progress. It
         * steps down one day per elapsed calendar day until it reaches desiredRetentionInDays.
         */
        int lastNotedRetentionValueInDays;
        int desiredRetentionInDays;
        /**
         * The end of the day reached by adding the old retention to the time the reduction was
         * noticed. No newly deleted segment of the topic is scheduled earlier than this.
         */
        Long minDeletionTimestamp;
        /**
         * The time of the last step. Same-day runs keep the earlier value so that steps count
         * whole days.
         */
        Long changeTimestamp;
        boolean hasCompleted;

        public ReductionInRetention(String name, 
            int lastNotedRetentionValueInDays, 
            int desiredRetentionInDays, 
            Long minDeletionTimestamp, 
            Long changeTimestamp,
            boolean hasCompleted) {
            this.topicName = name;
            this.lastNotedRetentionValueInDays = lastNotedRetentionValueInDays;
            this.desiredRetentionInDays = desiredRetentionInDays;
            this.minDeletionTimestamp = minDeletionTimestamp;
            this.changeTimestamp = changeTimestamp;
            this.hasCompleted = hasCompleted;
        }
    }

    /**
     * One scheduled object. retentionDays is the retention used to compute timeForDeletionMs, and
     * processRetentionIncreases compares it with the topic's current retention.
     */
    public static class BlobMetadata {
        /**
         * Stored as a string and parsed back with UUID.fromString when the blob becomes due.
         */
        String objectId;
        Long timeForDeletionMs;
        Integer retentionDays;

        public BlobMetadata(String objectId, Long timeForDeletionMs, Integer retentionValue) {
            this.objectId = objectId;
            this.timeForDeletionMs = timeForDeletionMs;
            this.retentionDays = retentionValue;
        }
    }
}
