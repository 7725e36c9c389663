/*
 * Groups connected fluid blocks under one master block and computes their flow rates. Connecting
 * ports merges groups through connectToBlock, connectThreePorts and onPortConnected, which move
 * members under the larger group's master and reset each moved block's solver state; joinMaster
 * resets a block's initialization event and becomeStandaloneMaster restarts it. When a master's
 * initialization event fires, initialize asks every member, in a fixed order, to register
 * constraints and rate nodes on the master, then calls solveRates. solveRates simplifies the
 * constraints by merging equal nodes and propagating zero rates, fixes what it can directly, and
 * gives the remaining unfixed rates to a simplex solver that maximizes their sum, each weighted by
 * its node's lpValue.
 */
package com.miremex.libraries.fluid;

import static com.miremex.libraries.fluid.RateConstraint.RateConstraintType.R1_EQ_R2;
import static com.miremex.libraries.fluid.RateConstraint.RateConstraintType.R1_LEQ_R2;
import static com.miremex.libraries.fluid.RateConstraint.RateConstraintType.R1_LEQ_R2_PROP;
import static com.miremex.libraries.fluid.RateConstraint.RateConstraintType.R1_PLUS_R2_EQ_R3;
import static com.miremex.libraries.fluid.RateConstraint.RateConstraintType.R1_PROP_R2;
import static com.miremex.libraries.fluid.RateConstraint.RateConstraintType.R_EQ_0;
import static com.miremex.libraries.fluid.RateConstraint.RateConstraintType.R_LE_MAX;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentList;
import com.miremex.engine.AmountType;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.Engine;
import com.miremex.engine.EventOriginator;
import com.miremex.engine.EventTimeout;
import com.miremex.engine.UtilitiesArray;
import com.miremex.engine.elements.IElementDescriptor;
import com.miremex.engine.markup.Level;
import com.miremex.engine.presentation.ModelElementDescriptor;
import com.miremex.engine.presentation.ShapeModelElementsGroup;
import com.miremex.engine.presentation.ShapeTopLevelPresentationGroup;
import com.miremex.engine.presentation.UtilitiesColor;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.math3.optim.PointValuePair;
import org.apache.commons.math3.optim.linear.LinearConstraint;
import org.apache.commons.math3.optim.linear.LinearConstraintSet;
import org.apache.commons.math3.optim.linear.LinearObjectiveFunction;
import org.apache.commons.math3.optim.linear.NonNegativeConstraint;
import org.apache.commons.math3.optim.linear.SimplexSolver;
import org.apache.commons.math3.optim.nonlinear.scalar.GoalType;

public class FluidBlock extends BlockWithAmountUnits  {
	/**
	 * Created in initialize and again in solveRates when null; being transient, it is null after
	 * deserialization and rebuilt on the next solve.
	 */
	private transient SimplexSolver solver;
	/**
	 * One node per rate, indexed by a port's order; null until the master initializes, which
	 * isSolverReady uses as its readiness test. Only the master's array is read.
	 */
	private RateNode[] rateVariables;
	private FluidSolverStatistics statistics;
	/**
	 * Head of this block's group, the block itself when standalone; null after initPlainVariables
	 * until a connection sets it.
	 */
	FluidBlock master;
	protected boolean initialized;
	/**
	 * Result of the last simplification, kept for allConstraintsSimplifiedToString;
	 * initPlainVariables must create it before becomeStandaloneMaster or joinMaster clear it.
	 */
	private List<RateConstraint> simplifiedConstraints;

	/**
	 * Members of the group this block heads, the master included; joinMaster clears it on blocks
	 * that become members.
	 */
	private ArrayList<FluidBlock> slaves = new ArrayList<FluidBlock>();
	/**
	 * Constraints as registered; only the master's list is filled, and solveConstraints works on
	 * copies so these survive each solve.
	 */
	private ArrayList<RateConstraint> constraints = new ArrayList<RateConstraint>();

	/**
	 * Its action runs initialize; joinMaster resets it.
	 */
	public EventTimeout initializationEvent = new EventTimeout(this);


	@MireMexInternalCodegenAPI
	protected static final int firstInternalElementIndex = 0;
	@MireMexInternalCodegenAPI
	protected static final int internalElementCount = 2;
	/** MireMex model element 'level1' */
	protected Level level3;

	private Level[] levels2;


	@MireMexInternalCodegenAPI
	private static Map<String, IElementDescriptor> elementDescriptors2 = createElementDescriptors(FluidBlock.class);

	@Override
	@MireMexInternalCodegenAPI
	public Map<String, IElementDescriptor> getElementDesciptors() {
		return elementDescriptors2;
	}

	/**
	 * The event overrides give initializationEvent its name, user mode and a zero-minute first
	 * occurrence and timeout, and pass any other event to the superclass.
	 */
	@Override
	@MireMexInternalCodegenAPI
	public String getNameOf(EventTimeout event) {
		if (event == initializationEvent) return "initializationEvent";
		return super.getNameOf(event);
	}

	@Override
	@MireMexInternalCodegenAPI
	public EventTimeout.Mode getModeOf(EventTimeout event) {
		if (event == initializationEvent) return EVENT_TIMEOUT_MODE_USER;
		return super.getModeOf(event);
	}

	@Override
	@MireMexInternalCodegenAPI
	public double getFirstOccurrenceTime(EventTimeout event) {
		if (event == initializationEvent) return toModelTime(0, MINUTE);
		return super.getFirstOccurrenceTime(event);
	}

	@Override
	@MireMexInternalCodegenAPI
	public double evaluateTimeoutOf(EventTimeout event) {
		if (event == initializationEvent) return toModelTime(0, MINUTE);
		return super.evaluateTimeoutOf(event);
	}

	@Override
	@MireMexInternalCodegenAPI
	public void executeActionOf(EventTimeout event) {
		// Firing the event initializes the group this block heads.
		if (event == initializationEvent) {
			
			EventTimeout e = event;
			
			initialize();
			return;
		}
		super.executeActionOf(event);
	}


	/**
	 * Returns false without change when anotherBlock already heads a group listing this block;
	 * otherwise this block joins anotherBlock. The port is not used.
	 */
	boolean mergeWithPort(FluidPort port, FluidBlock anotherBlock) {
		if(anotherBlock==master && master.containsSlave(this))return false;
		joinMaster(anotherBlock);
		return true;
	}


	void reset() {
		becomeStandaloneMaster();
	}

	/**
	 * Link in the rate counting chain: initialize passes the running total through every member
	 * and sizes the node array from the final value; this block adds nothing.
	 */
	int accumulateRateCount(int rateCount) {
		return rateCount;
	}

	void solveRates(boolean printSolverData, boolean printConstraintData) {
		try {
			// Runs on every call, before the readiness test; a limit violation is rethrown as a
			// model exception.
			FluidChecks.getInstance().checkEngine(master.getEngine());
		}
		catch(FluidChecks.ModelLimitException mle) {
			throw FluidChecks.toModelException(mle);
		}
		

		// Returns silently until the master has rate nodes, that is, before initialize.
		if(!isSolverReady()) {
			return;
		}
		// A member delegates, so a group is solved once, by its master, over the shared nodes.
		if(master!=this) {
			master.solveRates(printSolverData,printConstraintData);
			return;
		}

		
		for(FluidBlock b:slaves) {
			b.beforeSolve();
		}

		// Clears the previous solve before simplification fixes values again.
		for(RateNode r:rateVariables) {
			r.reset();
		}

		statistics.addOriginal(constraints.size());

		
		// Simplification fixes some node values directly and merges equal nodes; the returned
		// constraints are what is left for the LP.
		List<RateConstraint> simplifiedConstraints = solveConstraints(constraints,rateVariables);
		
		statistics.addSimplified(simplifiedConstraints.size());
		this.simplifiedConstraints = simplifiedConstraints;

		// Only nodes still unfixed (negative value) that head their merged set become LP
		// variables, numbered densely: if nodes 0 and 2 qualify, they get columns 0 and 1.
		int presentCount = 0;
		for(RateNode r:rateVariables) {
			if(r.getValue()<0 && r.find()==r) {
				r.lpIndex = presentCount;
				presentCount++;
			}
		}
		
		if(presentCount>0) {
			// Each column is weighted by its node's lpValue; the loop picks nodes by lpIndex, so
			// nodes not numbered above need a negative lpIndex.
			double[] coeffs = new double[presentCount];
			for(RateNode r:rateVariables) {
				if(r.lpIndex>=0) {
					coeffs[r.lpIndex] = r.lpValue;
				}
			}

			LinearObjectiveFunction f = new LinearObjectiveFunction(coeffs,0);
			ArrayList<LinearConstraint> cc = new ArrayList<LinearConstraint>();
			for(RateConstraint constraint:simplifiedConstraints) {
				// Each constraint is mapped onto columns through the nodes' lpIndex, so
				// presentCount gives the vector width.
				cc.add(constraint.toLinearConstraint(rateVariables,presentCount));
			}
			
			LinearConstraintSet cs = new LinearConstraintSet(cc);
			NonNegativeConstraint nnc = new NonNegativeConstraint(true);

			if(solver==null) solver = new SimplexSolver();

			PointValuePair s = null;
			try {
				s = solver.optimize(f, cs, GoalType.MAXIMIZE, nnc);
			} catch (Exception e) {
				// On failure the simplified set is printed in red and the block reports an error.
				traceln(UtilitiesColor.red, "INTERNAL ERROR: Could not solve this constraint set:");
				traceln(UtilitiesColor.red, allConstraintsSimplifiedToString());
				error(e.toString());
			}
			// Copies the optimum into the LP nodes; other nodes keep the values fixed during
			// simplification.
			for(RateNode r:rateVariables) {
				if(r.lpIndex>=0)
					r.setValue(s.getPoint()[r.lpIndex]);
			}
		}

		for(FluidBlock b:slaves) {
			b.afterSolve();
		}
	}

	/**
	 * Empty here; initialize calls it on every member once the rate nodes exist.
	 */
	void createRates() {
	}

	/**
	 * Empty here; solveRates calls it on every member after values are written.
	 */
	void afterSolve() {
	}

	/**
	 * Empty here; solveRates calls it on every member before nodes are reset.
	 */
	void beforeSolve() {
	}

	/**
	 * Adds a zero-rate constraint only for an unconnected port; for a connected one it returns
	 * null, which removeConstraint accepts.
	 */
	RateConstraint addNotConnectedConstraint(FluidPort p)
	{
		RateConstraint c = null;
		if(!p.isConnected()) {
			c = new RateConstraint(R_EQ_0,p.order,0,0,0,0,0);
			registerConstraint(c);
		}
		return c;
	}

	/**
	 * Each add method builds a constraint on port orders, registers it with the master and returns
	 * it so the caller can remove it later; unused slots are zero.
	 */
	RateConstraint addSumConstraint(FluidPort p1, FluidPort p2, FluidPort p3) {
		RateConstraint c = new RateConstraint(R1_PLUS_R2_EQ_R3,p1.order,p2.order,p3.order,0,0,0);
		registerConstraint(c);
		return c;
	}

	/**
	 * The max is stored as the bound; solveConstraints keeps only the smallest bound per node.
	 */
	RateConstraint addMaxConstraint(FluidPort p, double max) {
		RateConstraint c = new RateConstraint(R_LE_MAX,p.order,0,0,max,0,0);
		registerConstraint(c);
		return c;
	}

	/**
	 * k1 and k2 become coef1 and coef2; equal coefficients turn the constraint into an equality
	 * during simplification.
	 */
	RateConstraint addProportionalConstraint(FluidPort p1, FluidPort p2, double k1, double k2) {
		RateConstraint c = new RateConstraint(R1_PROP_R2,p1.order,p2.order,0,0,k1,k2);
		registerConstraint(c);
		return c;
	}

	/**
	 * Removes from the master's list; the change shows at the next solve, which copies the list
	 * again.
	 */
	void removeConstraint(RateConstraint c) {
		if(c!=null) {
			master.constraints.remove(c);
		}
	}

	/**
	 * Unlike addNotConnectedConstraint, adds the constraint whatever the port's state.
	 */
	RateConstraint addZeroRateConstraint(FluidPort port) {
		RateConstraint c = new RateConstraint(R_EQ_0, port.order,0,0,0,0,0);
		registerConstraint(c);
		return c;
	}

	RateConstraint addEqualityConstraint(FluidPort p1, FluidPort p2) {
		RateConstraint c = new RateConstraint(R1_EQ_R2,p1.order,p2.order,0,0,0,0);
		registerConstraint(c);
		return c;
	}

	/**
	 * Dropped when both ports end in one merged node, and turned into an upper bound on rate1 once
	 * rate2 is fixed.
	 */
	RateConstraint addLessOrEqualConstraint(FluidPort p1, FluidPort p2) {
		RateConstraint c = new RateConstraint(R1_LEQ_R2,p1.order,p2.order,0,0,0,0);
		registerConstraint(c);
		return c;
	}

	/**
	 * priority indexes the master's node by the port's order, so it needs the master's rate
	 * nodes to exist. A zero delta is ignored.
	 */
	void addPortPriority(FluidPort port, int delta) {
		if(delta==0)return;
		master.rateVariables[port.order].priority+=delta;
	}

	/**
	 * master is null before the first connection, and its nodes are null until initialize.
	 */
	boolean isSolverReady() {
		if (master == null) return false;
		if (master.rateVariables == null) return false;
		return true;
	}

	/**
	 * Returns -1 while the solver is not ready.
	 */
	int getPortPriority(FluidPort port) {
		if (!isSolverReady()) return -1;
		return master.rateVariables[port.order].priority;
	}

	/**
	 * Clamps at zero. For example, a priority of 2 minus 5 gives 0.
	 */
	void subtractPortPriority(FluidPort port, int delta) {
		if(delta==0)return;
		int priority = master.rateVariables[port.order].priority;
		priority-=delta;
		master.rateVariables[port.order].priority=priority<0?0:priority;
	}

	void createConstraints() {
		
	}

	/**
	 * Once rate2 is fixed this becomes an upper bound on rate1 of value2 * coef2 / coef1: coef1 2,
	 * coef2 1 and rate2 6 give 3. Equal coefficients make it a plain less-or-equal.
	 */
	RateConstraint addProportionalLessOrEqualConstraint(FluidPort p1, FluidPort p2, double k1, double k2){
		RateConstraint c = new RateConstraint(R1_LEQ_R2_PROP,p1.order,p2.order,0,0,k1,k2);
		registerConstraint(c);
		return c;
	}
	
	void initializeConstraints() {
	}

	/**
	 * Numbers the master's registered constraints from 0, one per line.
	 */
	public String allConstraintsToString(){
		StringBuilder sb = new StringBuilder("");
		int n=0;
		for(RateConstraint c:master.constraints){
			sb.append(n++).append(": ").append(c).append("\n");
		}
		return sb.toString();
	}

	/**
	 * Needs master set; every add method goes through here.
	 */
	private void registerConstraint(RateConstraint c) {
		master.constraints.add(c);
	}

	/**
	 * Returns -1 while not ready, afterwards the master node's value at the port's order.
	 */
	double getPortValue(FluidPort port)
	{
		if (!isSolverReady()) return -1;
		return master.rateVariables[port.order].getValue();
	}

	void preInitialize() {
	}

	/**
	 * Same format for the last simplified list; empty before any solve.
	 */
	public String allConstraintsSimplifiedToString(){
		StringBuilder sb = new StringBuilder("");
		int n=0;
		for(RateConstraint c:master.simplifiedConstraints){
			sb.append(n++).append(": ").append(c).append("\n");
		}
		return sb.toString();
	}

	/**
	 * The first member whose type is not ANY sets the group type; every member is then checked
	 * against it and given it. The loop stops at the first mismatch after reporting it, so later
	 * members keep their types.
	 */
	void checkAmountTypes() {
		AmountType t = AmountType.ANY;
		FluidBlock tBlock = null;
		for(FluidBlock b:slaves) {
			if(b.getAmountType2() != AmountType.ANY) {
				t = b.getAmountType2();
				tBlock = b;
				break;
			}
		}
		for(FluidBlock b:slaves) {
			AmountType t2 = b.getAmountType2();
			if(!t.isCompatibleTo(t2)) {
				b.error(Messages.format(Messages.AMOUNT_TYPES_MISMATCH,
						tBlock.getFullName()+":"+t, 
						b.getFullName()+":"+t2));
				return;
			}
			b.amountType = t;
		}
	}

	/**
	 * Order matters: constraints are cleared before members register them again, the rate count is
	 * final before nodes are created, and nodes exist before createRates and createConstraints
	 * run.
	 */
	protected void initialize() {
		if(master!=this) {
			error("INTERNAL ERROR: the block being initialized is not a matser");
		}
		initializationEvent.reset();
		checkAmountTypes();
		for(FluidBlock b:slaves) {
			b.preInitialize();
		}
		constraints.clear();
		for(FluidBlock b:slaves) {
			b.initializeConstraints();
		}
		int rateCount = 0;
		for(FluidBlock b:slaves) {
			rateCount = b.accumulateRateCount(rateCount);
		}

		// Node i gets id i, so a port's order doubles as its node index.
		rateVariables = new RateNode[rateCount];
		for(int i=0;i<rateCount;i++) {
			rateVariables[i] = new RateNode(i);
		}

		for(FluidBlock b:slaves){
			b.createRates();
		}
		for(FluidBlock b:slaves){
			b.createConstraints();
		}

		solver = new SimplexSolver();

		// Statistics are sized by the number of group members.
		statistics = new FluidSolverStatistics(slaves.size());

		solveRates(false, false);
	}

	boolean containsSlave(FluidBlock b) {
		return slaves.contains(b);
	}

	/**
	 * Returns null.
	 */
	public String constraintsToString(){
		return null; 
	}

	/**
	 * Takes the master of the block across the port; with none this block starts its own group,
	 * otherwise only this block joins that group, unlike connectToBlock, which moves whole groups.
	 */
	void onPortConnected(FluidPort p) {
		FluidBlock other = p.getConnectedBlock()==null?null:p.getConnectedBlock().master;
		if(other==null){
			becomeStandaloneMaster();
		} else {
			joinMaster(other);
		}
	}

	/**
	 * Drops all solver state and rebuilds a one-member group; restart(0) schedules initialization
	 * again.
	 */
	private void becomeStandaloneMaster() {
		master = this;
		slaves.clear();
		rateVariables = null;
		constraints.clear();
		simplifiedConstraints.clear();
		solver = null;
		statistics = null;
		slaves.add(this);
		initializationEvent.restart(0);
	}

	/**
	 * Clears this block's own group state and registers it with the new master. Its former members
	 * are not carried over, which is why the connect methods move a whole group with
	 * mergeSlavesInto.
	 */
	private void joinMaster(FluidBlock newMaster) {
		if(newMaster==this)
			error("INTERNAL ERROR: this block is already the master");
		if(newMaster==null)
			error("INTERNAL ERROR: new master cannot be null");
		master = newMaster;
		slaves.clear();
		rateVariables = null;
		constraints.clear();
		simplifiedConstraints.clear();
		solver = null;
		statistics = null;
		master.slaves.add(this);
		initializationEvent.reset();
	}

	/**
	 * Treats p2's connected block as the other side.
	 */
	void connectPorts(FluidPort p1, FluidPort p2) {
		connectToBlock(p1, p2.getConnectedBlock());
	}

	/**
	 * Resolves each port's far side to its group master and counts members, 0 for none; the
	 * largest group is swapped into b1 so the fewest blocks move.
	 */
	void connectThreePorts(FluidPort p1, FluidPort p2, FluidPort p3) {
		FluidBlock b1       = p1.getConnectedBlock()==null?null:p1.getConnectedBlock().master;
		FluidBlock b2       = p2.getConnectedBlock()==null?null:p2.getConnectedBlock().master;
		FluidBlock b3       = p3.getConnectedBlock()==null?null:p3.getConnectedBlock().master;
		int slavesForB1 = (b1==null)?0:b1.slaves.size();
		int slavesForB2 = (b2==null)?0:b2.slaves.size();
		int slavesForB3 = (b3==null)?0:b3.slaves.size();

		// With sizes 1, 2 and 3 the first test fails as 2 < 3 and the second swaps b1 and b3, so
		// the three-member group leads.
		if(slavesForB2>slavesForB1 && slavesForB2>=slavesForB3) {
			FluidBlock tmp = b1;
			b1 = b2;
			b2 = tmp;
		} else if(slavesForB3>slavesForB1) {
			FluidBlock tmp = b1;
			b1 = b3;
			b3 = tmp;
		}

		// With no master on any side this block stands alone; otherwise it joins the first
		// non-null master and the other distinct groups are merged into it; the b3!=b2 test stops
		// one group being merged twice.
		if(b1 == null && b2 == null && b3 == null) {
			becomeStandaloneMaster();
		} else if(b1 != null) {
			joinMaster(b1);
			if(b2!=null && b2!=b1) b2.mergeSlavesInto(b1);
			if(b3!=null && b3!=b1 && b3!=b2) b3.mergeSlavesInto(b1);
		} else if(b2 != null) {
			joinMaster(b2);
			if(b3!=null && b3!=b2) b3.mergeSlavesInto(b2);
		} else {
			joinMaster(b3);
		}	    
	}

	/**
	 * Moves every other member, then this master, under newMaster; the master goes last because
	 * joinMaster clears the slaves list being iterated.
	 */
	private void mergeSlavesInto(FluidBlock newMaster ){
		if(master!=this) {
			error("INTERNAL ERROR: this blosck must be a master");
		}
		if(newMaster==null)
			error("INTERNAL ERROR: new master cannot be null");
		for(FluidBlock b:slaves ) {
			if(b!=this) {
				b.joinMaster(newMaster);
			}
		} ;
		joinMaster(newMaster);
	}

	/**
	 * Two-sided form of connectThreePorts: sizes 4 and 1 keep their order, 1 and 4 swap, and a tie
	 * keeps p1's group in b1.
	 */
	void connectToBlock(FluidPort p1, FluidBlock second) {
		FluidBlock b1 = p1.getConnectedBlock() ==null ? null  : p1.getConnectedBlock().master;
		FluidBlock b2 = second == null ? null : second.master;

		int slavesForB1 = b1 == null  ? 0 : b1.slaves.size();
		int slavesForB2 = b2 == null ? 0 : b2.slaves.size();
		if(slavesForB2>slavesForB1) {
			FluidBlock tmp = b1;
			b1 = b2;
			b2 = tmp;
		}
		if (b1 == null && b2 == null) {
			becomeStandaloneMaster();
		} else if(b1!=null) {
			joinMaster(b1);
			if(b2!=null && b2!=b1) b2.mergeSlavesInto(b1);
		} else {
			joinMaster(b2);
		}
	}

	/**
	 * Works on copies so the master's list stays intact. A first loop merges equal nodes, rewrites
	 * constraints onto merged roots, tightens bounds and propagates zero rates while anything
	 * changes; a second turns bounds into values and fixed right-hand sides into bounds. A
	 * negative node value is read throughout as not yet fixed.
	 */
	private static List<RateConstraint> solveConstraints(ArrayList<RateConstraint> constraints, RateNode[] rateNodes) {

		List<RateConstraint> localConstraints = new ArrayList<RateConstraint>(constraints.size());
		for(RateConstraint constraint:constraints){
			localConstraints.add(constraint.copy());
		}

		int deleteAtLoopEnd = 0;
		boolean reportChange = false;
		do {
			reportChange = false;

			
			for(RateConstraint c1:localConstraints){
				if(c1.deleted)continue;
				switch(c1.type){
				// Each equality joins the two nodes' sets and is consumed.
				case R1_EQ_R2:
					rateNodes[c1.rate1].merge(rateNodes[c1.rate2]);
					c1.deleted = true;
					deleteAtLoopEnd++;
					reportChange = true;
					break;
				}
			}

			

			// Rewrites live constraints onto set roots, since later passes index nodes by rate1 to
			// rate3 and merged nodes must share one index.
			for(RateConstraint c1:localConstraints) {
				if(c1.deleted) continue;
				switch(c1.type) {
				case R1_EQ_R2:
					c1.rate1 = rateNodes[c1.rate1].find().id;
					c1.rate2 = rateNodes[c1.rate2].find().id;
					// An equality created by a rewrite in the previous round and now on one node
					// holds trivially.
					if(c1.rate1 == c1.rate2){
						c1.deleted = true;
						deleteAtLoopEnd++;
						reportChange = true;
					}
					break;
				case R1_LEQ_R2_PROP:
				case R1_PROP_R2:
					c1.rate1             = rateNodes[c1.rate1].find().id;
					c1.rate2             = rateNodes[c1.rate2].find().id;
					// Same node on both sides: equal coefficients drop the constraint, unequal
					// ones are rejected as invalid.
					if(c1.rate1 == c1.rate2) {
						if(c1.coef1==c1.coef2) {
							c1.deleted=true;
							reportChange = true;
							deleteAtLoopEnd++;
						} else {
							throw new RuntimeException("INTERNAL ERROR: invalid constraint: "+c1);
						}
					}
					break;
				case R1_LEQ_R2:
					c1.rate1 = rateNodes[c1.rate1].find().id;
					c1.rate2 = rateNodes[c1.rate2].find().id;
					// r <= r always holds, so it is dropped.
					if(c1.rate1 == c1.rate2) {
						c1.deleted=true;
						reportChange = true;
						deleteAtLoopEnd++;
					}
					break;
				case R_LE_MAX:
				case R_EQ_0:
					c1.rate1 = rateNodes[c1.rate1].find().id;
					break;
				case R1_PLUS_R2_EQ_R3:
					c1.rate1 = rateNodes[c1.rate1].find().id;
					c1.rate2 = rateNodes[c1.rate2].find().id;
					c1.rate3 = rateNodes[c1.rate3].find().id;
					// Read as r1 + r2 = r3: all three equal gives r + r = r, so r = 0.
					if(c1.rate1==c1.rate2&&c1.rate2==c1.rate3) {
						c1.type = R_EQ_0;
						reportChange = true;
					} else if(c1.rate1==c1.rate2) {
						c1.type = R1_PROP_R2;
						c1.rate2 = c1.rate3;
						c1.coef1 = 1;
						c1.coef2 = 2;
						reportChange = true;
					}else if(c1.rate1==c1.rate3) {
						c1.type = R_EQ_0;
						c1.rate1 = c1.rate2;
						reportChange = true;
					}else if(c1.rate2==c1.rate3) {
						c1.type = R_EQ_0;
						reportChange = true;
					}
					break;
				}
				// Proportions with equal coefficients become an equality or a plain less-or-equal,
				// which the next round merges or drops.
				if(!c1.deleted && c1.type == R1_PROP_R2) {
					if(c1.coef1==c1.coef2) {
						c1.type = R1_EQ_R2;
						reportChange = true;
					}
				}else if(!c1.deleted && c1.type == R1_LEQ_R2_PROP && c1.coef1==c1.coef2){
					c1.type = R1_LEQ_R2;
					reportChange = true;
				}
			}

			
			// Each node's max drops to its smallest bound: bounds 5 and 3 give 3.
			for(RateConstraint c1:localConstraints) {
				if(!c1.deleted && c1.type == R_LE_MAX) {
					RateNode n = rateNodes[c1.rate1];
					if(c1.bound<n.getMaxValue()) {
						n.setMaxValue(c1.bound);
					}
				}
			}

			
			// Bounds looser than the node's max are redundant, so the 5 above is dropped while an
			// equal bound stays.
			for(RateConstraint c:localConstraints) {
				if(!c.deleted && c.type==R_LE_MAX) {
					RateNode n = rateNodes[c.rate1];
					if(c.bound>n.getMaxValue()){
						c.deleted = true;
						deleteAtLoopEnd++;
						reportChange = true;
					}

				}
			}

			
			// A zero constraint, or a max of 0 with the LP's non-negative rates, fixes the node at
			// 0 and is consumed.
			for(RateConstraint c1: localConstraints){
				if(!c1.deleted && (c1.type==R_EQ_0 || c1.type==R_LE_MAX && c1.bound==0)){
					RateNode n1 = rateNodes[c1.rate1];
					n1.setValue(0.0);
					c1.deleted = true;
					deleteAtLoopEnd++;
					reportChange = true;
				}
			}

			
			// Propagates fixed zeros: a constraint whose outcome now follows is dropped, after any
			// unfixed partner it forces to 0 is set.
			for(RateConstraint c1 : localConstraints) {
				if(c1.deleted)continue;
				switch(c1.type) {
				case R_EQ_0:
				case R_LE_MAX:
					if(rateNodes[c1.rate1].getValue()==0) {
						c1.deleted = true;
						deleteAtLoopEnd++;
						reportChange = true;
					}
					continue;
				case R1_EQ_R2:
				case R1_PROP_R2:
					double v1 = rateNodes[c1.rate1].getValue();
					double v2 = rateNodes[c1.rate2].getValue();
					// One side 0 and the other unfixed: the other becomes 0 as well.
					if(v1==0 && v2<0) {
						rateNodes[c1.rate2].setValue(0);
						c1.deleted = true;
						deleteAtLoopEnd++;
						reportChange = true;
						continue;
					} else if(v2==0 && v1<0) {
						rateNodes[c1.rate1].setValue(0);
						c1.deleted = true;
						deleteAtLoopEnd++;
						reportChange = true;
						continue;
					} else if(v1==0 && v2==0) {
						c1.deleted = true;
						deleteAtLoopEnd++;
						reportChange = true;
						continue;
					}
					break;

				case R1_LEQ_R2:
				case R1_LEQ_R2_PROP:
					v1 = rateNodes[c1.rate1].getValue();
					v2 = rateNodes[c1.rate2].getValue();
					// 0 <= r2 always holds, so the constraint goes; if r2 is 0 instead, r1 must be
					// 0.
					if(v1==0) {
						c1.deleted = true;
						deleteAtLoopEnd++;
						reportChange = true;
						continue;
					} else if(v2 == 0 ){
						rateNodes[c1.rate1].setValue(0);
						c1.deleted = true;
						deleteAtLoopEnd++;
						reportChange = true;
						continue;
					}
					break;
				case R1_PLUS_R2_EQ_R3:
					v1 = rateNodes[c1.rate1].getValue();
					v2 = rateNodes[c1.rate2].getValue();
					RateNode n3 = rateNodes[c1.rate3];
					double v3 = n3.getValue();
					// r3 = 0 with non-negative rates forces r1 = r2 = 0.
					if(v3 == 0){
						rateNodes[c1.rate1].setValue(0);
						rateNodes[c1.rate2].setValue(0);
						c1.deleted = true;
						deleteAtLoopEnd++;
						reportChange = true;
						continue;
					} else if(v1==0 && v2<0) {
						c1.type = R1_EQ_R2; 
						c1.rate1 = c1.rate2;
						c1.rate2 = c1.rate3;
						reportChange = true;
						continue;
					} else if(v2==0 && v1<0) {
						c1.type = R1_EQ_R2;
						c1.rate2 = c1.rate3;
						reportChange = true;
						continue;
					} else if(v1==0 && v2==0) {
						rateNodes[c1.rate3].setValue(0);
						c1.deleted = true;
						deleteAtLoopEnd++;
						reportChange = true;
						continue;
					}
				}
			}

			// clear and reinitialize the local constraint list
			List<RateConstraint> temp;
			// Deleted constraints are dropped before the next round; deleteAtLoopEnd only sizes
			// the new list.
			temp = new ArrayList<RateConstraint>(localConstraints.size() - deleteAtLoopEnd);
			for(RateConstraint c1:localConstraints){
				if(!c1.deleted)temp.add(c1);
			}
			localConstraints = temp;
			deleteAtLoopEnd= 0;
		} while(reportChange);

		// now simplify to R<MAX and initial values
		do {
			// Gives each bounded node its bound as value when it is unfixed or above it.
			reportChange = false;
			for(RateConstraint c1 : localConstraints) {
				if(!c1.deleted && c1.type == R_LE_MAX) {
					RateNode n = rateNodes[c1.rate1];
					double v = n.getValue();
					if(v<0 || c1.bound<v) {
						n.clearValue();
						n.setValue(c1.bound);
					}
				} 
			}

			// now eliminate all other value types
			for(RateConstraint c1: localConstraints) {
				if(c1.deleted) continue;
				switch(c1.type) {
				case R_LE_MAX:

					//nothing to do here, have just added R<MAX
					break;
				case R1_PROP_R2:
					RateNode n1 = rateNodes[c1.rate1];
					RateNode n2 = rateNodes[c1.rate2];
					n1.clearValue();
					n2.clearValue();
					break;
				case R1_LEQ_R2:
				case R1_LEQ_R2_PROP:
					rateNodes[c1.rate1].clearValue();
					break;
				case R1_PLUS_R2_EQ_R3:
					RateNode n = rateNodes[c1.rate1];
					n1 = rateNodes[c1.rate2];
					RateNode n3 = rateNodes[c1.rate3];
					n.clearValue();
					n1.clearValue();
					n3.clearValue();
				}
			}

			// now check each LE_MAX constraint against the value and turn R1<=R2 into R<MAX
			for(RateConstraint c1 : localConstraints) {
				if(c1.deleted) continue;
				RateNode n;
				switch(c1.type) {
				case R_LE_MAX:
					n = rateNodes[c1.rate1];
					if(!(n.getValue()>=0)) continue;
					if(c1.bound<n.getValue()) {
						throw new RuntimeException("INTERNAL ERROR: "+"the value of the rate is higher than the upper bound\n"+c1);
					}
					c1.deleted = true;
					reportChange = true;
					break;
				case R1_LEQ_R2:
					RateNode n1 = rateNodes[c1.rate1];
					RateNode n2 = rateNodes[c1.rate2];
					if(!(n2.getValue()>=0))continue;
					c1.type = R_LE_MAX;
					c1.bound = n2.getValue();
					reportChange = true;
					break;
				case R1_LEQ_R2_PROP:
					n1 = rateNodes[c1.rate1];
					n2 = rateNodes[c1.rate2];
					if(!(n2.getValue()>=0))continue;
					c1.type = R_LE_MAX;
					c1.bound = n2.getValue()*c1.coef2/c1.coef1;
					reportChange = true;
					break;
				}
			}
		} while(reportChange);

		// now eliminate duplicates
		List<RateConstraint> tmp = new ArrayList<RateConstraint>(localConstraints.size()-deleteAtLoopEnd);
		for(RateConstraint c1:localConstraints) {
			if(c1.deleted) continue;
			if(!tmp.contains(c1)) tmp.add(c1);
		}
		localConstraints = tmp;

		return localConstraints;
	}

	
	/**
	 * One line per master node; empty before initialization.
	 */
	public String rateDataToString() {
		String res = "";
		if(master.rateVariables!=null) {
			for(RateNode r:master.rateVariables) {
				res+=r+"\n";
			}
			return res;
		}
		return res;
	}

	/**
	 * Null before initialization.
	 */
	public String statisticsToString(){
		if(master.statistics==null)return null;
		return master.statistics.toString();
	}

	/**
	 * Each check reports through error with a formatted message. NaN is tested first because every
	 * comparison with NaN is false, so value<0 alone would let it pass.
	 */
	void checkNonNegative(String parameterName, double value) {
		checkNotNaN(parameterName, value);
		if(value<0)
			error(Messages.format(Messages.NON_NEGATIVE_EXPECTED, parameterName, value));
	}

	void checkNonNegativeInt(String parameterName, int value) {
		if(value<0)
			error(Messages.format(Messages.NON_NEGATIVE_INT_EXPECTED, parameterName, value));
	}

	void checkNonNegativeRate(String parameterName, double value) {
		checkNotNaN(parameterName, value);
		if(value<0)
			error(Messages.format(Messages.NON_NEGATIVE_RATE_EXPECTED, parameterName, value));
	}

	void checkPositive(String parameterName, double value) {
		checkNotNaN(parameterName, value);
		if(value<=0)
			error(Messages.format(Messages.POSITIVE_EXPECTED, parameterName, value));
	}

	void checkPositiveValue(String parameterName, double value) {
		checkNotNaN(parameterName, value);
		if(value<=0)
			error(Messages.format(Messages.POSITIVE_VALUE_EXPECTED,parameterName,value));
	}

	void checkNotGreater(String parameterName1, double val1, String parameterName2, double val2) {
		if(val1>val2)
			error(Messages.format(Messages.GREATER_THAN,parameterName1, val1, parameterName2, val2));
	}

	void checkNonNegativeStrict(String parameterName, double value) {
		checkNotNaN(parameterName, value);
		if(value<0)
			error(Messages.format(Messages.NON_NEGATIVE_STRICT_EXPECTED,parameterName,value));
	}

	void checkPositiveStrict(String parameterName, double value) {
		checkNotNaN(parameterName, value);
		if(value<=0)
			error(Messages.format(Messages.POSITIVE_STRICT_EXPECTED,parameterName,value));
	}

	void checkNonNegativeDouble(String parameterName, double value) {
		checkNotNaN(parameterName, value);
		if(value<0)
			error(Messages.format(Messages.NON_NEGATIVE_DOUBLE_EXPECTED,parameterName,value));
	}

	/**
	 * Valid indexes run from 0 to size-1, so with size 3, index 3 fails.
	 */
	void checkIndexRange(int i, int size) {
		if(i<0 || size<=i)
			error(Messages.format(Messages.INDEX_OUT_OF_RANGE,i));
	}

	void checkNotNull(String parameterName, Object value) {
		if(value==null)
			error(Messages.format(Messages.NULL_VALUE,parameterName));
	}

	void checkColorNotNull(String parameterName, Color value) {
		if(value==null)
			error(Messages.format(Messages.NULL_COLOR,parameterName));
	}

	/**
	 * Fails once the master has rate nodes, that is, after initialization.
	 */
	void checkNotInitialized(String parameterName) {
		if(isSolverReady())
			error(Messages.format(Messages.ALREADY_INITIALIZED,parameterName));
	}

	void checkPositiveNumber(String parameterName, double value) {
		checkNotNaN(parameterName, value);
		if(value<=0)
			error(Messages.format(Messages.POSITIVE_NUMBER_EXPECTED,parameterName,value));
	}

	/**
	 * Both ends are inclusive: a range of 0 to 5 accepts 0 and 5.
	 */
	void checkIntInRange(String parameterName, int value, int min, int max ) {
		if(!(min<=value && value<=max))
			error(Messages.format(Messages.INT_OUT_OF_RANGE,parameterName,value,min,max));
	}

	/**
	 * Only strictly positive values under the tolerance fail; 0 and negatives pass.
	 */
	void checkNotTinySmall(String parameterName, double value){
		if(0<value && value< Utils.TOLERANCE)
			error(Messages.format(Messages.TINY_VALUE,Utils.TOLERANCE, parameterName,value));
	}

	/**
	 * Everything below the tolerance fails, 0 and negatives included.
	 */
	void checkNotTooSmall(String parameterName, double value){
		if(value< Utils.TOLERANCE)
			error(Messages.format(Messages.TOO_SMALL_VALUE,Utils.TOLERANCE, parameterName,value));
	}

	/**
	 * Like checkNotTinySmall, but measured against the rate tolerance.
	 */
	void checkNotTinyPositive(String parameterName, double value){
		if(0<value && value< Utils.RATE_TOLERANCE)
			error(Messages.format(Messages.TINY_POSITIVE_VALUE,Utils.RATE_TOLERANCE, parameterName,value));
	}

	void checkNotNaN(String parameterName, double value) {
		if (Double.isNaN(value))
			error(Messages.format(Messages.NAN_VALUE,parameterName));
	}

	/**
	 * Fails while the master has no rate nodes.
	 */
	void checkInitialized(String parameterName) {
		if(!isSolverReady())
			error(Messages.format(Messages.NOT_INITIALIZED,parameterName));
	}

	@Override
	@MireMexInternalCodegenAPI
	public boolean isPublicPresentationDefined() {
		return super.isPublicPresentationDefined();
	}

	@Override
	@MireMexInternalCodegenAPI
	public boolean isEmbeddedAgentPresentationVisible(Agent agent) {
		return super.isEmbeddedAgentPresentationVisible(agent);
	}

	@MireMexInternalCodegenAPI
	private void setupLevels() {
		level3.addAll();
	}
	@Override
	public Level[] getLevels() {
		return levels2;
	}

	@MireMexInternalCodegenAPI
	private void setupPresentation() {
	}

	@MireMexInternalCodegenAPI
	private void finishCreate(){
		
	}

	@MireMexInternalCodegenAPI
	private void createLevels() {
	}

	/**
	 * Creates this class's level and appends it to the inherited ones; getLevels returns the
	 * combined array.
	 */
	private void initStructure() {

		level3 = new Level(this, "level1", SHAPE_DRAW_2D3D, 0.0, true, true);
		levels2 = UtilitiesArray.concatenateArrays(super.getLevels(), level3);

		setupPresentation();
	}

	@Override
	@MireMexInternalCodegenAPI
	public ShapeTopLevelPresentationGroup getPresentationShape() {
		return this.presentationGroup;
	}

	@Override
	@MireMexInternalCodegenAPI
	public ShapeModelElementsGroup getModelElementsShape() {
		return this.modelElementsGroup;
	}

	public FluidBlock(Engine engine, Agent owner, AgentList<? extends FluidBlock> ownerPopulation) {
		super(engine, owner, ownerPopulation);
		
		initOwnerState();
	}

	@Override
	@MireMexInternalCodegenAPI
	public void onOwnerChanged_xjal() {
		super.onOwnerChanged_xjal();
		resetAmountType();
	}

	@MireMexInternalCodegenAPI
	@Override
	public void instantiateBaseStructure_xjal() {
		super.instantiateBaseStructure_xjal();
		initOwnerState();
	}

	/**
	 * Shared by the constructor and instantiateBaseStructure_xjal.
	 */
	@MireMexInternalCodegenAPI
	private void initOwnerState() {
		initStructure();
		resetAmountType();
	}

	@MireMexInternalCodegenAPI
	private void resetAmountType(){
	}

	public FluidBlock() {
		super();
	}

	@Override
	@MireMexInternalCodegenAPI
	public void doCreate() {
		// initPlainVariables runs first so simplifiedConstraints exists before any connection code
		// clears it.
		super.doCreate();

		initPlainVariables();

		finishCreate();

		setupLevels();
		level3.initialize();
		presentationGroup.initialize_xjal(false, false, new Object[] {level3});
		modelElementsGroup.initialize_xjal((ModelElementDescriptor[]) getElementProperty("com.miremex.libraries.fluid.FluidBlock.icon", "modelElementDescriptors"), false, true, new Object[] {});
		modelElementsGroup.setIconOffsets(0, 0);
		setupInitialConditions_xjal(FluidBlock.class);

		createLevels();
	}

	@Override
	@MireMexInternalCodegenAPI
	public void doStart() {
		super.doStart();

		// Schedules initialize at time zero; joining a group resets this again.
		initializationEvent.start();
	}

	@Override
	@MireMexInternalCodegenAPI
	public void setupPlainVariables_xjal() {
		super.setupPlainVariables_xjal();

		initPlainVariables();
	}

	@MireMexInternalCodegenAPI
	private void initPlainVariables() {
		// Back to an unconnected state with an empty simplified list.
		master = null;
		initialized = false;
		simplifiedConstraints = new ArrayList<RateConstraint>();
	}

	@Override
	public AgentList<? extends FluidBlock> getPopulation() {
		return (AgentList<? extends FluidBlock>) super.getPopulation();
	}

	@Override
	public List<? extends FluidBlock> agentsInRange(double distance) {
		return (List<? extends FluidBlock>) super.agentsInRange(distance);
	}

	@Override
	@MireMexInternalCodegenAPI
	public boolean isLoggingToDB(EventOriginator element) {
		// prevent logging of the technical initialization event
		if (element == initializationEvent) return false;

		return super.isLoggingToDB(element);
	}

	@Override
	@MireMexInternalCodegenAPI
	public void onDestroy() {
		// The initialization event is destroyed before the superclass tears the agent down.
		initializationEvent.onDestroy();
		super.onDestroy();
	}

}
