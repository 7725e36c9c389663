/*
 * Holds the data built for one level: its envelope, its constraint list, and path and
 * restricted-area records that can be looked up by the path or area node each record carries. The
 * getters return the internal list and the map value views themselves, so a caller that changes
 * them changes this object.
 */
package com.miremex.libraries.modules.level_system;

import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.markup.AreaNode;
import com.miremex.engine.markup.IPath;
import com.miremex.engine.markup.Level;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.locationtech.jts.geom.Envelope;

public class LevelData implements Serializable {
	private static final long serialVersionUID = 1L;
	@MireMexCustomSerialization
	private final transient Level level;
	private final Envelope envelope;
	private final List<Constraint> constraints = new ArrayList<>(0);
	private final Map<IPath<?>, PathData> pathDataByPath = new LinkedHashMap<>();
	private final Map<AreaNode<?>, RestrictedAreaData> restrictedAreaDataByNode = new LinkedHashMap<>();

	/**
	 * Each record is keyed by its own getPath() or getAreaNode(), so a later record with an equal
	 * key replaces the earlier one. LinkedHashMap keeps first-insertion order for the getAll
	 * methods. A null collection leaves its store empty.
	 */
	LevelData(Level level, Envelope envelope, Collection<? extends Constraint> constraints, Collection<? extends PathData> pathData, Collection<? extends RestrictedAreaData> restrictedAreaData) {
		this.level = level;
		this.envelope = envelope;
		if (pathData != null) {
			pathData.forEach(pd -> pathDataByPath.put(pd.getPath(), pd));
		}
		if (restrictedAreaData != null) {
			restrictedAreaData.forEach(rad -> restrictedAreaDataByNode.put(rad.getAreaNode(), rad));
		}
		if (constraints != null) {
			this.constraints.addAll(constraints);
		}
	}

	public Level getLevel() {
		return level;
	}

	public Envelope getEnvelope() {
		return envelope;
	}

	public List<Constraint> getConstraints() {
		return constraints;
	}

	public RestrictedAreaData getRestrictedAreaData(AreaNode<?> areaNode) {
		return restrictedAreaDataByNode.get(areaNode);
	}

	public Collection<RestrictedAreaData> getAllRestrictedAreaData() {
		return restrictedAreaDataByNode.values();
	}

	public PathData getPathData(IPath<?> p) {
		return pathDataByPath.get(p);
	}

	public Collection<PathData> getAllPathData() {
		return pathDataByPath.values();
	}
}
