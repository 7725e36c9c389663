/*
 * Per-agent extension that records which crane, crane offset, shuttle and level an agent is tied
 * to, and decides where the agent is drawn. updatePosition takes the first match: a shuttle
 * carrying the agent, then a MoveByCrane block the agent is in, then the default placement.
 * Attaching to a shuttle fixes a local offset that is mapped into outer space on each update.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentConstants;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.ExtEntity;
import com.miremex.engine.ExtEntityDelegate;
import com.miremex.engine.FlowchartBlock;
import com.miremex.engine.Point;
import com.miremex.engine.markup.Crane;
import com.miremex.engine.markup.Level;

public class CraneItemExtension extends ExtEntityDelegate<ExtEntity> {
	
	private static final long serialVersionUID = 1L;
	
	private Crane crane;
	
	private double offset;
	
	@MireMexCustomSerialization
	private transient Shuttle_xjal shuttle;
	
	@MireMexCustomSerialization
	private transient Level level;
	
	private Point localOffset = new Point();
	
	CraneItemExtension(Agent agent) {
		super(agent);
	}
	
	public Class<ExtEntity> extClass() {
		return ExtEntity.class;
	}
	
	Crane getCrane() {
		return crane;
	}
	
	/**
	 * The level follows the crane's level and is cleared together with it.
	 */
	void setCrane(Crane crane) {
		this.crane = crane;
		if (crane == null) {
			level = null;
		} else {
			level = crane.getLevel();
		}
	}
	
	Shuttle_xjal getShuttle() {
		return shuttle;
	}
	
	void attachToShuttle(Shuttle_xjal shuttle, Level level) {
		this.shuttle = shuttle;
		this.level = level;
		if (shuttle != null) {
			// The default offset hangs the agent below the shuttle by its own height, converted
			// from meters to pixels and used as a negative z.
			localOffset.setLocation(0., 0., -shuttle.toPixels(getAgent().getHeight(), AgentConstants.METER));
		}
	}
	
	void attachToShuttleAt(Shuttle_xjal shuttle, Point offset, Level level) {
		attachToShuttle(shuttle, level);
		// Overwrites the default offset set by attachToShuttle, so the order of these two calls
		// matters.
		localOffset.setLocation(offset);
	}
	
	void detach() {
		// Crane and offset are kept; only the shuttle link and level are cleared.
		this.shuttle = null;
		this.level = null;
	}
	
	double getOffset() {
		return offset;
	}
	
	void setOffset(double offset) {
		this.offset = offset;
	}
	
	@Override
	public void updatePosition() {
		if (shuttle != null) {
			Point absolutePosition = shuttle.transformToOutermostSpace(localOffset, null);
			Agent agent = getAgent();
			if (level != null) {
				// Adds the level's z to the transformed point, so the agent sits at the level's
				// height.
				absolutePosition.z += level.getZ();
			}
			agent.setXYZ(absolutePosition);
			return;
		}
		FlowchartBlock currentBlock = currentBlock();
		if (currentBlock instanceof MoveByCrane) {
			((MoveByCrane)currentBlock).updatePosition(getAgent());
			return;
		}
		super.updatePosition();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	static CraneItemExtension getExt(Agent agent) {
		return agent.ext(CraneItemExtension.class);
	}
	
	static CraneItemExtension tryGetExt(Agent agent) {
		return agent.tryExt(CraneItemExtension.class);
	}
	
}
