/*
 * Enforces edition-based limits on rail models through one shared instance. flagsOf reads an int
 * from the engine via reflection, XORs it with a constant and caches it per block group. Flags
 * with no bit of EDITION_MASK make validateTime, checkBlocks and checkBlockCounts throw a "not
 * available" LimitException. Bit 2 selects advancedLimit and bit 0x20 selects pleLimit, with bit 2
 * taking precedence. scheduleCheck creates an event that runs checkElapsed once the limit's
 * minutes are reached. validateBlockCounts tallies supported blocks against per-type and total
 * caps.
 */
package com.miremex.libraries.rail;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentConstants;
import com.miremex.engine.DynamicEvent;
import com.miremex.engine.Engine;
import com.miremex.engine.ModelException;
import com.miremex.engine.TimeUnits;
import com.miremex.libraries.rail.RailMessages.RailMessage;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

final class SimulationLimiter {
    /**
     * Tolerance so that elapsed time within a millionth of a minute of the limit already counts as
     * reached.
     */
    private static final double TIME_EPSILON = 1.0E-6;
    /**
     * Flags with none of these bits set mean the library is not available.
     */
    private static final int EDITION_MASK = 0x822e;

    private final PleLimit pleLimit = new PleLimit();
    private final AdvancedLimit advancedLimit = new AdvancedLimit();
    private final Set<Class<? extends RailBlock_xjal>> supportedBlocks = createSupportedBlocks();
    /**
     * Weak keys let an entry vanish once its block group is no longer reachable.
     */
    private final Map<RailBlockGroup, Integer> cache = new WeakHashMap<>();

    static final SimulationLimiter INSTANCE = new SimulationLimiter();

    private SimulationLimiter() {
    }

    // plans a simulation time limit check at the moment the limit is reached
    void scheduleCheck(final RailBlockGroup blockGroup, Agent agent) {
        final int flags = flagsOf(blockGroup);
        if ((flags & EDITION_MASK) == 0) {
            return;
        }

        final Limit limit;
        // Bit 2 is tested first, so flags with both bits set use the advanced limit; flags with
        // neither bit schedule nothing.
        if ((flags & 2) == 2) {
            limit = advancedLimit;
        } else if ((flags & 0x20) == 0x20) {
            limit = pleLimit;
        } else {
            return;
        }

        // The event fires limit.maxMinutes minutes of model time after creation; any
        // LimitException from execute propagates out of the event.
        new DynamicEvent(agent, limit.maxMinutes, TimeUnits.MINUTE, false) {
            @Override
            public void execute() {
                super.execute();
                INSTANCE.checkElapsed(blockGroup, limit);
            }
        };
    }

    /**
     * Flags that carry some EDITION_MASK bit but neither bit 2 nor 0x20 pass without any time
     * check.
     */
    void validateTime(RailBlockGroup blockGroup) throws LimitException {
        final int flags = flagsOf(blockGroup);
        if ((flags & EDITION_MASK) == 0) {
            throw new LimitException(RailMessage.NOT_AVAILABLE.getText());
        }
        if ((flags & 2) == 2) {
            checkElapsed(blockGroup, advancedLimit);
        } else if ((flags & 0x20) == 0x20) {
            checkElapsed(blockGroup, pleLimit);
        }
    }

    /**
     * Same body as checkBlockCounts.
     */
    void checkBlocks(RailBlockGroup blockGroup) throws LimitException {
        final int flags = flagsOf(blockGroup);
        if ((flags & EDITION_MASK) == 0) {
            throw new LimitException(RailMessage.NOT_AVAILABLE.getText());
        }
        if ((flags & 2) == 2) {
            validateBlockCounts(blockGroup, advancedLimit);
        } else if ((flags & 0x20) == 0x20) {
            validateBlockCounts(blockGroup, pleLimit);
        }
    }

    void checkBlockCounts(RailBlockGroup blockGroup) throws LimitException {
        final int flags = flagsOf(blockGroup);
        if ((flags & EDITION_MASK) == 0) {
            throw new LimitException(RailMessage.NOT_AVAILABLE.getText());
        }
        if ((flags & 2) == 2) {
            validateBlockCounts(blockGroup, advancedLimit);
        } else if ((flags & 0x20) == 0x20) {
            validateBlockCounts(blockGroup, pleLimit);
        }
    }

    private void checkElapsed(RailBlockGroup blockGroug, Limit limit) throws LimitException {
        TimeUnits units = blockGroug.getSettings().getEngine().getTimeUnit();
        // Elapsed minutes are the model time in minutes minus the engine start time converted to
        // minutes; e.g. a start of 10 hours is 600 minutes, so at model time 660 minutes 60 have
        // passed, and 60 >= 60 - 1e-6 throws.
        double minutesPassed = blockGroug.getSettings().time(AgentConstants.MINUTE) - units.convertTo(blockGroug.getSettings().getEngine().getStartTime(), AgentConstants.MINUTE);
        if (minutesPassed >= limit.maxMinutes - TIME_EPSILON) {
            throw new LimitException(limit.getTimeLabel());
        }
    }

    private void validateBlockCounts(RailBlockGroup blockGroup, Limit limit) throws LimitException {
        Map<BlockLimit, Integer> count = new HashMap<>();
        int totalCount = 0;
        for (RailBlock_xjal block : blockGroup.getBlocks()) {
            // Maps the block to the nearest listed class in its superclass chain; blocks of
            // unlisted classes are ignored.
            Class<? extends RailBlock_xjal> blockClass = findSupportedClass(block.getClass());
            if (blockClass == null) {
                continue;
            }
            RailBlock_xjal rootBlock = findRootBlock(block);
            // A supported block nested inside a supported outer block is skipped, so a composite
            // block is counted once through its outermost owner.
            if (rootBlock != block && findSupportedClass(rootBlock.getClass()) != null) {
                continue;
            }
            // Both limits defined here have empty maps, so under them every block is skipped here
            // and no cap is ever hit.
            BlockLimit blockLimit = limit.limits.get(blockClass);
            if (blockLimit == null) {
                continue;
            }
            totalCount++;
            // The total cap is checked before the per-type cap, so the total message wins when
            // both are exceeded.
            if (totalCount > limit.maxCount) {
                throw new LimitException(limit.getTotalCountLabel());
            }
            // The tally is keyed by the BlockLimit instance, so several block classes sharing one
            // BlockLimit add to a single count; with a limit of 2 the third such block throws.
            Integer blockCount = count.get(blockLimit);
            if (blockCount == null) {
                blockCount = new Integer(0);
            }
            Integer newCount = blockCount + 1;
            count.put(blockLimit, newCount);
            if (newCount > blockLimit.limit) {
                throw new LimitException(limit.formatLimit(blockLimit));
            }
        }
    }

    private static Set<Class<? extends RailBlock_xjal>> createSupportedBlocks() {
        Set<Class<? extends RailBlock_xjal>> classes = new HashSet<>();
        classes.add(TrainSource.class);
        classes.add(TrainCouple.class);
        classes.add(TrainDecouple.class);
        classes.add(TrainDispose.class);
        classes.add(TrainEnter.class);
        classes.add(TrainExit.class);
        classes.add(TrainMoveTo.class);
        classes.add(RailSettings.class);
        return Collections.unmodifiableSet(classes);
    }

    /**
     * Walks up the superclass chain until a listed class is found, returning null after Object.
     */
    private static Class<? extends RailBlock_xjal> findSupportedClass(Class<?> blockClass) {
        while (true) {
            if (INSTANCE.supportedBlocks.contains(blockClass)) {
                // The cast holds because the set contains only RailBlock_xjal subclasses.
                return (Class<? extends RailBlock_xjal>) blockClass;
            }
            blockClass = blockClass.getSuperclass();
            if (blockClass == null) {
                return null;
            }
        }
    }

    private static RailBlock_xjal findRootBlock(RailBlock_xjal block) {
        RailBlock_xjal rootBlock = block;
        // Climbs through owners while they are rail blocks, so the result is the outermost block
        // in an unbroken chain of block owners.
        for (Agent owner = block.getOwner(); owner instanceof RailBlock_xjal; owner = owner.getOwner()) {
            rootBlock = (RailBlock_xjal) owner;
        }
        return rootBlock;
    }

    private static int flagsOf(RailBlockGroup blockGroup) {
        Integer flags = INSTANCE.cache.get(blockGroup);
        if (flags == null) {
            try {
                // Looks up a public no-argument method of Engine whose name is built by
                // EncodedName.
                Method getFlags = Engine.class.getMethod(new EncodedName(new long[]{-4172015843151802758L, 6648397531817721696L, 614156773051239393L}).toString());
                flags = ((Number) getFlags.invoke(blockGroup.getSettings().getEngine())).intValue() ^ 0x68435;
                // Cached only on success, so a failed lookup is tried again on the next call.
                INSTANCE.cache.put(blockGroup, flags);
            } catch (Throwable ex) {
                ex.printStackTrace();
            }
        }
        return flags;
    }


    /**
     * One edition's limits: a time limit in minutes, a cap on all counted blocks, and caps per
     * group of block classes.
     */
    private static abstract class Limit {
        final double maxMinutes;
        final int maxCount;
        final Map<Class<? extends RailBlock_xjal>, BlockLimit> limits;

        protected Limit(double maxMinutes, int maxCount, Map<Class<? extends RailBlock_xjal>, BlockLimit> limits) {
            this.maxMinutes = maxMinutes;
            this.maxCount = maxCount;
            this.limits = limits;
        }

        protected abstract String getTimeLabel();

        protected abstract String formatMessage(String blockName, int maxCount);

        protected abstract String getTotalCountLabel();

        /**
         * Joins the simple names of the limit's classes with " + ", e.g. "TrainSource +
         * TrainExit", and passes them with the cap to formatMessage.
         */
        protected final String formatLimit(BlockLimit blockLimit) {
            StringBuffer buf = new StringBuffer();
            for (Class<? extends RailBlock_xjal> blockClass : blockLimit.blockTypes) {
                if (buf.length() > 0) {
                    buf.append(" + ");
                }
                buf.append(blockClass.getSimpleName());
            }
            return formatMessage(buf.toString(), blockLimit.limit);
        }
    }

    private static final class PleLimit extends Limit {
        /**
         * 60 minutes of model time, no effective total cap and no per-type caps.
         */
        PleLimit() {
            super(60.0, Integer.MAX_VALUE, Collections.<Class<? extends RailBlock_xjal>, BlockLimit>emptyMap());
        }

        @Override
        protected String getTimeLabel() {
            return RailMessage.PLE_SIMULATION_TIME.getText();
        }

        @Override
        protected String formatMessage(String blockName, int count) {
            // A cap of 0 means such blocks may not be used at all, so the unsupported message is
            // used instead of the count message.
            if (count == 0) {
                return String.format(RailMessage.PLE_UNSUPPORTED_BLOCKS.getText(), blockName);
            } else {
                return String.format(RailMessage.PLE_BLOCK_COUNT.getText(), count, blockName);
            }
        }

        @Override
        protected String getTotalCountLabel() {
            return RailMessage.PLE_BLOCK_TOTAL_COUNT.getText();
        }
    }

    private static final class AdvancedLimit extends Limit {
        /**
         * Same numbers as PleLimit; the two differ only in their message texts.
         */
        AdvancedLimit() {
            super(60.0, Integer.MAX_VALUE, Collections.<Class<? extends RailBlock_xjal>, BlockLimit>emptyMap());
        }

        @Override
        protected String getTimeLabel() {
            return RailMessage.ADVANCED_SIMULATION_TIME.getText();
        }

        @Override
        protected String formatMessage(String blockName, int count) {
            if (count == 0) {
                return String.format(RailMessage.ADVANCED_UNSUPPORTED_BLOCKS.getText(), blockName);
            } else {
                return String.format(RailMessage.ADVANCED_BLOCK_COUNT.getText(), count, blockName);
            }
        }

        @Override
        protected String getTotalCountLabel() {
            return RailMessage.ADVANCED_BLOCK_TOTAL_COUNT.getText();
        }
    }

    /**
     * One cap shared by every listed block class, counted together in validateBlockCounts.
     */
    private static final class BlockLimit {
        final int limit;
        final Class<? extends RailBlock_xjal>[] blockTypes;

        BlockLimit(int limit, Class<? extends RailBlock_xjal>... blockTypes) {
            this.limit = limit;
            this.blockTypes = blockTypes;
        }
    }

    // keeps only the outermost stack frame of each exception in the cause chain
    static <T extends Throwable> T trimStackTrace(T exception) {
        Throwable t = exception;
        while (t != null) {
            StackTraceElement[] src = t.getStackTrace();
            // Frames are kept as they are when the trace is empty; the same exception is returned
            // for chaining.
            if (src.length != 0) {
                t.setStackTrace(new StackTraceElement[]{src[src.length - 1]});
            }
            t = t.getCause();
        }
        return exception;
    }

    static RuntimeException toModelException(Throwable exception) {
        // Only the message is carried over; the original exception's type, cause and stack trace
        // are dropped.
        ModelException modelException = new ModelException(exception.getMessage());
        modelException.setSystemMessage(true);
        return modelException;
    }

    static final class LimitException extends ModelException {
        /**
         * The private constructor means only SimulationLimiter creates these, and each carries one
         * stack frame and is flagged as a system message.
         */
        private LimitException(String msg) {
            super(msg);
            trimStackTrace(this);
            setSystemMessage(true);
        }
    }

}
