/*
 * Gates pedestrian blocks on engine flags that are read once per holder by reflection on the
 * engine. Each check method rejects the holder when none of the 0x8024 bits are set. When bit 0x20
 * is also set, it applies the single SimulationTimeRule either to elapsed model time or to block
 * counts. Flags are cached per holder in a WeakHashMap on the singleton, and failures surface as
 * BlockException, which trims its stack trace and is marked as a system message.
 */
package com.miremex.libraries.pedestrian;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentConstants;
import com.miremex.engine.Engine;
import com.miremex.engine.ModelException;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Block limitations checks.
 *
 */
final class BlockRestrictions
{
	/** Predefined restriction for a LE. */
	private final SimulationTimeRule simulationRule = new SimulationTimeRule();
	/** All available LE block classes. */
	private final Set<Class<? extends PedBlock_xjal>> blockClasses = createBlockClasses();

	/** Contains engine flags. */
	private final Map<PedBlockHolder, Integer> engineFlags = new WeakHashMap<PedBlockHolder, Integer>();

	/**
	 * The static helpers reach engineFlags and blockClasses through this single instance.
	 */
	static final BlockRestrictions INSTANCE = new BlockRestrictions();

	private BlockRestrictions()
	{
		// Singleton
	}

	/**
	 * Throws unless at least one bit of 0x8024 is set; the time limit is applied only when bit
	 * 0x20 is also set.
	 */
	void checkSimulationTime(PedBlockHolder container) throws BlockException
	{
		int flags = getEngineFlags(container);

		if ((flags & 0x8024) == 0)
			throw new BlockException(Messages.ErrorMessage.ERROR_NOT_AVAILABLE.getMessage());

		if ((flags & 0x20) == 32)
			checkTimeLimit(container, simulationRule);
	}

	/**
	 * Uses the same availability gate as checkSimulationTime, but with bit 0x20 set it counts
	 * blocks instead of measuring time.
	 */
	void checkBlockLimits(PedBlockHolder container) throws BlockException
	{
		int flags = getEngineFlags(container);

		if ((flags & 0x8024) == 0)
			throw new BlockException(Messages.ErrorMessage.ERROR_NOT_AVAILABLE.getMessage());

		if ((flags & 0x20) == 32)
			checkBlockCounts(container, simulationRule);
	}

	/**
	 * Performs the same checks as checkBlockLimits.
	 */
	void checkBlocks(PedBlockHolder container) throws BlockException
	{
		int flags = getEngineFlags(container);

		if ((flags & 0x8024) == 0)
			throw new BlockException(Messages.ErrorMessage.ERROR_NOT_AVAILABLE.getMessage());

		if ((flags & 0x20) == 32)
			checkBlockCounts(container, simulationRule);
	}

	private void checkTimeLimit(PedBlockHolder container, LimitRule rule) throws BlockException
	{
		// The start time is converted from the engine's time unit to minutes so it can be
		// subtracted from the current time in minutes. With the limit of 5 * 60, a model that
		// started at 10 fails once the current time reaches 310.
		double timeValue = container.getSettings().getEngine().getTimeUnit().convertTo(
				container.getSettings().getEngine().getStartTime(),
				AgentConstants.MINUTE);
		double simulationTime = container.getSettings().time(AgentConstants.MINUTE) - timeValue;

		if (simulationTime >= rule.limit)
			throw new BlockException(rule.getTimeMessage());
	}

	private void checkBlockCounts(PedBlockHolder container, LimitRule rule) throws BlockException
	{
		// totalLimit counts every limited block, while the map counts per BlockLimit, so classes
		// sharing one BlockLimit add to the same count.
		int totalLimit = 0;
		Map<BlockLimit, Integer> map = new HashMap<BlockLimit, Integer>();

		// Iterate through block
		for (PedBlock_xjal block: container.getBlocks())
		{
			// Blocks whose class and superclasses are all outside blockClasses are skipped.
			Class<?> blockClass = findBlockClass(block.getClass());
			if (blockClass == null)
				continue;

			// Check graphical block
			PedBlock_xjal rootBlock = getRootBlock(block);

			// A block nested in another listed block is not counted on its own; only its outermost
			// listed owner is counted.
			if (rootBlock == block || findBlockClass(rootBlock.getClass()) == null)
			{
				BlockLimit blockLimit = rule.blockLimits.get(blockClass);
				// Classes with no entry in the rule are not limited.
				if (blockLimit == null)
					continue;

				totalLimit += 1;
				if (totalLimit > rule.maxCount)
					throw new BlockException(rule.getTotalMessage());

				// Increment limit count
				Integer blockCount = map.get(blockLimit);
				if (blockCount == null)
					blockCount = new Integer(0);
				blockCount += 1;

				// Check limit
				map.put(blockLimit, blockCount);
				// A BlockLimit with maxCount 2 throws on the third matching block; maxCount 0
				// throws on the first.
				if (blockCount > blockLimit.maxCount)
					throw new BlockException(rule.buildBlockMessage(blockLimit));
			}
		}
	}

	// Static utilities ----------------------------------------------------------------------

	private static Set<Class<? extends PedBlock_xjal>> createBlockClasses()
	{
		Set<Class<? extends PedBlock_xjal>> set =
			new HashSet<Class<? extends PedBlock_xjal>>();

		// Declare collection of all LE blocks
		set.add(PedSource.class);
		set.add(PedSink.class);

		set.add(PedGoTo.class);
		set.add(PedService.class);
		set.add(PedWait.class);
		set.add(PedSelectOutput.class);

		set.add(PedEnter.class);
		set.add(PedExit.class);
		set.add(PedChangeLevel.class);

		set.add(PedAreaDescriptor.class);

		set.add(PedGroupAssemble.class);
		set.add(PedGroupChangeFormation.class);
		set.add(PedGroupDisassemble.class);

		set.add(PedSettings.class);

		// The unmodifiable wrapper keeps blockClasses fixed after construction.
		return Collections.unmodifiableSet(set);
	}

	private static Class<? extends PedBlock_xjal> findBlockClass(Class<?> blockOrSuperClass)
	{
		Class<?> current = blockOrSuperClass;
		// Walks from the given class up its superclasses, so a subclass of a listed block maps to
		// the listed class. It returns null once Object is passed without a match.
		do
		{
			if (INSTANCE.blockClasses.contains(current))
				return (Class<? extends PedBlock_xjal>)current;
		}
		while ((current = current.getSuperclass()) != null);

		return null;
	}

	private static PedBlock_xjal getRootBlock(PedBlock_xjal block)
	{
		PedBlock_xjal result = block;
		Agent current = block.getOwner();

		// Climbs the owner chain while owners are blocks; a block whose owner is not a block is
		// its own root.
		while (current instanceof PedBlock_xjal)
		{
			result = (PedBlock_xjal)current;
			current = current.getOwner();
		}

		return result;
	}

	private static int getEngineFlags(PedBlockHolder container)
	{
		Integer result = INSTANCE.engineFlags.get(container);
		// Only a missing cache entry triggers the reflective call. A failed call is printed and
		// nothing is cached, so it is attempted again on the next check.
		if (result == null)
			try
			{
				Method method = Engine.class.getMethod(
					new PackedText(new long[] {
						-4172015843151802758L,
						6648397531817721696L,
						614156773051239393L}).toString());
				result = ((Number)method.invoke(container.getSettings().getEngine())).intValue();
				// The raw value is XORed with 0x68435 before caching, and the masks in the check
				// methods test this XORed value.
				result ^= 0x68435;
				INSTANCE.engineFlags.put(container, result);
			}
			catch (Throwable cause)
			{
				cause.printStackTrace();
			}

		return result;
	}

	static <T extends Throwable> T trimStackTrace(T throwable)
	{
		Throwable current = throwable;

		// Each throwable in the cause chain keeps only the last element of its trace; empty traces
		// are left as they are.
		while (current != null)
		{
			StackTraceElement[] trace = current.getStackTrace();
			if (trace.length != 0)
				current.setStackTrace(new StackTraceElement[] {trace[trace.length - 1]});

			current = current.getCause();
		}

		return throwable;
	}

	static RuntimeException wrapException(Throwable throwable)
	{
		ModelException result = new ModelException(throwable.getMessage());
		result.setSystemMessage(true);

		return result;
	}

	// Constants -----------------------------------------------------------------------------

	private static final int AVAILABILITY_MASK = 0x8024;

	// Inner classes -------------------------------------------------------------------------

	static final class BlockException extends ModelException
	{
		private BlockException(String message)
		{
			super(message);
			// Trimming here leaves every BlockException with at most one trace element.
			trimStackTrace(this);
			setSystemMessage(true);
		}
	}

	private static final class BlockLimit
	{
		final int maxCount;
		final Class<? extends PedBlock_xjal>[] blockClasses;

		BlockLimit(int maxInstances, Class<? extends PedBlock_xjal>... classes)
		{
			this.maxCount = maxInstances;
			this.blockClasses = classes;
		}
	}

	private abstract static class LimitRule
	{
		final double limit;
		final int maxCount;

		/**
		 * Several classes can map to one BlockLimit so that their instances share a single count.
		 */
		final Map<Class<? extends PedBlock_xjal>, BlockLimit> blockLimits; //[BLOCK_CLASS, CLASS_VS_MAXCOUNT]

		protected LimitRule(double limit, int maxCount,
			Map<Class<? extends PedBlock_xjal>, BlockLimit> blockLimits)
		{
			this.limit = limit;
			this.maxCount = maxCount;
			this.blockLimits = blockLimits;
		}

		protected abstract String getTimeMessage();

		protected abstract String getCountMessage(String name, int count);

		protected abstract String getTotalMessage();

		protected final String buildBlockMessage(BlockLimit blocks)
		{
			StringBuffer blockName = new StringBuffer();
			// Joins the simple names of the limited classes with " + " for the count message.
			for (Class<?> block: blocks.blockClasses)
			{
				if (blockName.length() > 0)
					blockName.append(" + ");
				blockName.append(block.getSimpleName());
			}

			return getCountMessage(blockName.toString(), blocks.maxCount);
		}
	}

	private final static class SimulationTimeRule extends LimitRule
	{
		SimulationTimeRule()
		{
			// Sets a limit of 300 minutes of model time, no total block cap and no per-class
			// limits.
			super(5 * 60, Integer.MAX_VALUE, Collections.<Class<? extends PedBlock_xjal>, BlockLimit>emptyMap());
		}

		@Override
		protected String getTimeMessage()
		{
			return Messages.ErrorMessage.ERROR_PLE_SIMULATION_TIME.getMessage();
		}

		@Override
		protected String getCountMessage(String name, int count)
		{
			// A count of 0 means the blocks are not allowed at all, so the unsupported-blocks
			// message is used instead of a count.
			if (count == 0)
				return Messages.ErrorMessage.ERROR_PLE_UNSUPPORTED_BLOCKS.formatMessage(name);
			else
				return Messages.ErrorMessage.ERROR_PLE_BLOCK_COUNT.formatMessage(count, name);
		}

		@Override
		protected String getTotalMessage()
		{
			return Messages.ErrorMessage.ERROR_PLE_BLOCK_TOTAL_COUNT.getMessage();
		}
	}
}
