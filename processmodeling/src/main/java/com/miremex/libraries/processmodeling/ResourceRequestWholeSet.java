/*
 * Holds a resource request met by one whole set of units across several pools; each set lists
 * per-pool counts indexed like pools, and the request is satisfied once the reserved units cover
 * every count of some set. onReserve records units one at a time and calls checkSatisfied, which
 * hands back surplus units; cancel releases all reservations, and enqueueInAllPools drops
 * unsuitable ones before re-queuing.
 */
package com.miremex.libraries.processmodeling;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexInternalAPI;

@MireMexInternalAPI
public class ResourceRequestWholeSet extends ResourceRequestGeneral {

    private static final long serialVersionUID = 1L;

    public ResourceRequestWholeSet(Seize parentSeize, Agent unit, double priority, boolean mayPreempt, TaskPreemptionPolicy preemptionPolicy, ResourcePool[] pools, int[][] sets) {
        super(parentSeize, unit, priority, mayPreempt, preemptionPolicy, pools, sets);
    }

    @Override
    public CompletionState onReserve(ResourcePool pool, Agent unit) {
        int poolIndex = indexOfPool(pool);
        if (poolIndex < 0) return CompletionState.NO_POOL_DONE;
        // Appends the unit to the pool's row at the next free slot.
        reservedAgents[poolIndex][reservedCounts[poolIndex]++] = unit;

        boolean satisfied = checkSatisfied();
        CompletionState consumed = CompletionState.YES_CONSUMED_POOL_DONE;
        // Unless the request is satisfied, the pool is told it is done only once its row holds
        // capacityOf units.
        CompletionState notConsumed = (reservedCounts[poolIndex] == capacityOf(poolIndex)) ?
                CompletionState.YES_POOL_DONE : CompletionState.YES;
        CompletionState state = satisfied ? consumed : notConsumed;
        if (satisfied) {
            onFullyReserved();
        }
        return state;
    }

    @Override
    boolean checkSatisfied() {
        setLoop:
        for (int[] set : resourceSets) {
            int setSize = 0;
            for (int i = 0; i < set.length; i++) {
                if (reservedCounts[i] < set[i]) continue setLoop;
                setSize += set[i];
            }
            satisfiedSetSize = setSize;
            // cancel all additional reservations
            for (int k = 0; k < set.length; k++) {
                for (int r = set[k]; r < reservedCounts[k]; r++) {
                    pools[k].cancelReservation(reservedAgents[k][r], this);
                    reservedAgents[k][r] = null;
                }
                reservedCounts[k] = set[k];
            }
            seize.onRequestSatisfied(this);
            break;
        }
        return isComplete();
    }

    // Units reserved but not yet seized go back to their pools
    @Override
    void cancel() {
        for (int k = 0; k < pools.length; k++) {
            for (int r = 0; r < reservedCounts[k]; r++) {
                pools[k].cancelReservation(reservedAgents[k][r], this);
                reservedAgents[k][r] = null;
            }
            reservedCounts[k] = 0;
        }
        super.cancel();
    }

    @Override
    void enqueueInAllPools() {
        for (int i = 0; i < pools.length; i++) {
            ResourcePool pool = pools[i];
            // Walking backward keeps the shifts from moving unchecked units past k; e.g. for
            // [a,b,c] with b unsuitable, c moves to slot 1, slot 2 is nulled and the count becomes
            // 2.
            for (int k = reservedCounts[i] - 1; k >= 0; k--) {
                Agent unit = reservedAgents[i][k];
                if (seize.isUnitSuitable(agent, unit, pool)) {
                    continue;
                }

                pools[i].cancelReservation(unit, this);
                int temp = k + 1;
                for (; temp < reservedCounts[i]; ++temp) {
                    reservedAgents[i][temp - 1] = reservedAgents[i][temp];
                }
                reservedAgents[i][temp - 1] = null;
                reservedCounts[i]--;
            }

            if (reservedCounts[i] < capacityOf(i)) {
                pool.enqueue(this);
            }
        }
    }
}
