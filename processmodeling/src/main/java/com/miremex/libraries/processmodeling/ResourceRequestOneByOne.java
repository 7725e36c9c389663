package com.miremex.libraries.processmodeling;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.Utilities;

@MireMexInternalAPI
public class ResourceRequestOneByOne extends ResourceRequestGeneral {
	private ResourceEntityServiceTaskOneByOnePolicy taskPolicy=null;
	
	
	/**
	 *  The number of units of each pool which can still be used by the remaining sets of this request
	 */
	private int[] remainingCapacity;
	
	private static final long serialVersionUID = 1L;
	
	public ResourceRequestOneByOne(Seize seize, Agent reqAgent, double priority, boolean preemptible, TaskPreemptionPolicy preemptionPolicy, ResourcePool[] pools, int[][] resourceSets) {
		super(seize, reqAgent, priority, preemptible, preemptionPolicy, pools, resourceSets);
		// Starts at the per-pool maximum over all sets and shrinks as sets are discarded.
		this.remainingCapacity = new int[this.reservedAgents.length];
		for(int i=0;i<this.reservedAgents.length;i++) {
			this.remainingCapacity[i] = this.reservedAgents[i].length;
		}
	}
	
	// largest total number of units among the remaining sets
	int maxSetSize() {
		int maxSize=0;
		for(int[] set:this.resourceSets) {
			if(set==null) continue;
			int setSize=0;
			// For example, set {2,1} counts 3 units.
			for(int t:set) {setSize+=t;}
			maxSize=Math.max(maxSize, setSize);
		}
		return maxSize;
	}
	
	ResourceEntityServiceTaskOneByOnePolicy getTaskPolicy() {
		if(taskPolicy==null) taskPolicy=new ResourceEntityServiceTaskOneByOnePolicy(this);
		return taskPolicy;
	}
	
	@Override
	protected int capacityOf(int i) {
		return remainingCapacity[i];
	}
	
	@Override
	public CompletionState onReserve(ResourcePool pool, Agent res) {
		//check if provided is useful in any set
		int k=indexOfPool(pool);
		if(k<0) return CompletionState.NO_POOL_DONE;
		
		//add to the reservation lists, same as in general. 
		this.reservedAgents[k][this.reservedCounts[k]++]=res;
		
		//discard the sets that can no longer be used with this many units of the pool
		boolean removed=false;
		for (int i=0;i<this.resourceSets.length;i++) {
			// A set is kept while it can still accept this many units of the pool. For example,
			// with sets {1,2} and {3,0}, a second unit from pool 0 discards {1,2}.
			if (this.resourceSets[i]==null || this.reservedCounts[k]<=this.resourceSets[i][k]) continue;
			this.resourceSets[i]=null;
			removed=true;
		}
		if(removed) {
			for(int pi=0; pi<pools.length;pi++) {
				if (pools[pi]==null) continue;
				int newMax=0;
				for(int i=0;i<this.resourceSets.length;i++) {
					if(this.resourceSets[i]==null) continue;
					newMax=Math.max(newMax, this.resourceSets[i][pi]);
				}
				remainingCapacity[pi]=newMax;
				// A pool that no remaining set uses is unregistered and nulled. It is expected to
				// hold no reservations by then.
				if (newMax==0){
					if (reservedCounts[pi]!=0)
						seize.error("Internal error: there are reserved units in one-by-one request while pool %s is being discarded: %s",
								Utilities.getFullName(pools[pi]), this);
					pools[pi].unregister(this); 
					pools[pi]=null;
				}
				
			}
		}
		
		seize.onUnitReserved(this, res);

		boolean full=checkSatisfied();
		
		CompletionState result = full ?
				CompletionState.YES_CONSUMED_POOL_DONE //everything was satisfied: supply all entity reservations
			: reservedCounts[k] == this.capacityOf(k) ? //request is as complete on this pool as it can be
				CompletionState.YES_CONSUMED_POOL_DONE :
				CompletionState.YES_CONSUMED;
		if (result.isPoolDone()) {
			pool.unregister(this); //leave only pools that can improve isComplete!
			this.pools[k]=null;
		}
		
		if (full) {
			this.onFullyReserved();
		}
		return result;

	}
	
	
	//satisfied as soon as one remaining set is fully reserved; stores the total unit count of that set
	@Override
	boolean checkSatisfied() {
		for (int j=0; j<this.resourceSets.length; j++) {
			int[] set = this.resourceSets[j];
			if (set==null) continue;
			
			int rSum = 0;
			boolean setReserved = true;
			for (int i=0; i<set.length; i++) {
				if (reservedCounts[i] < set[i]) {
					setReserved = false;
					break;
				}
				rSum+=set[i];
			}
			if (!setReserved) continue;
			
			// Stores the unit total of the set. For example, {2,1} stores 3. A set
			// of all zeros is satisfied at once with 0.
			this.satisfiedSetSize = rSum;
			return this.isComplete();
		}
		return this.isComplete(); 
	}
	
	//Adds the request only to pools it can still reserve units from
	@Override
	void enqueueInAllPools() {
		for (int i=0; i<pools.length; i++){
			ResourcePool pool = pools[i];
			if (pool==null || reservedCounts[i] >= capacityOf(i)) continue;
			pool.enqueue(this);
		}
	};
	
	@Override
	void onFullyReserved() {
		super.onFullyReserved();		
		// Marks the task staffed only after the reserved units have been assigned.
		this.getTaskPolicy().markStaffed();
	}

	
}
