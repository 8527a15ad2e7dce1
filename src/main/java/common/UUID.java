/*
 * Builds 64-bit ids that rise over time. Each id packs the milliseconds elapsed since EPOCH into
 * the top bits, then 5 bits of datacenter id, 5 bits of worker id and a 12-bit sequence. One
 * shared instance holds the last timestamp and the sequence, and synchronized methods keep that
 * state consistent across threads.
 */
package common;

/**
 * Snowflake-style ids: milliseconds since EPOCH, the datacenter and worker ids, and a sequence within one millisecond.
 */
public class UUID {
    private static final long EPOCH = 1262304000000L;
    private static final long WORKER_BITS = 5L;
    private static final long DATACENTER_BITS = 5L;
    private static final long SEQUENCE_BITS = 12L;
    /**
     * Equals 4095, the low 12 bits, so the sequence wraps from 4095 back to 0.
     */
    private static final long SEQUENCE_MASK = ~(-1L << SEQUENCE_BITS);

    private static UUID instance;

    private final long workerId;
    private final long datacenterId;
    private long sequence = 0L;
    private long lastTimestamp = -1L;

    private UUID(long workerId, long datacenterId) {
        this.workerId = workerId;
        this.datacenterId = datacenterId;
    }

    /**
     * Only the first call's ids are used. Later calls return the same instance and ignore their
     * arguments.
     */
    public static synchronized UUID getInstance(long workerId, long datacenterId) {
        if (instance == null) {
            instance = new UUID(workerId, datacenterId);
        }
        return instance;
    }

    /**
     * Each id must fit in its 5 bits (0 to 31), because the shifts do not mask them. For example,
     * 1000 ms after EPOCH with datacenter 1, worker 2 and sequence 3 gives
     * (1000<<22)|(1<<17)|(2<<12)|3 = 4194443267.
     */
    public synchronized long nextId() {
        long timestamp = System.currentTimeMillis();
        if (timestamp == lastTimestamp) {
            sequence = (sequence + 1) & SEQUENCE_MASK;
            // 4096 ids were already taken in this millisecond, so the loop waits for the clock to
            // move on before it builds another.
            if (sequence == 0) {
                while (timestamp <= lastTimestamp) {
                    timestamp = System.currentTimeMillis();
                }
            }
        } else {
            sequence = 0L;
        }
        lastTimestamp = timestamp;
        return ((timestamp - EPOCH) << (WORKER_BITS + DATACENTER_BITS + SEQUENCE_BITS))
                | (datacenterId << (WORKER_BITS + SEQUENCE_BITS))
                | (workerId << SEQUENCE_BITS)
                | sequence;
    }
}
