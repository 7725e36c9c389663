/*
 * Keeps at most one density map processor per distributor level object, density map type and basis
 * type, creating each on demand through the factory and only for type and basis pairs the factory
 * reports as accessible. Agents reach a processor through addAgent and removeAgent when that
 * processor implements IAgentContainer; addAgent creates a missing processor first, optionally
 * with a factory controller attached as its listener. update calls every IUpdatable processor in
 * creation order, and a second map caches which level holds the density map found from each
 * distributor level.
 */
package com.miremex.libraries.modules.core;

import com.miremex.engine.Agent;
import com.miremex.engine.MireMexInternalLibraryAPI;
import com.miremex.engine.AreaUnits;
import com.miremex.engine.markup.DensityMap;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.density_map.DensityMapBasisType;
import com.miremex.engine.markup.density_map.DensityMapType;
import com.miremex.engine.markup.density_map.DensityMapUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

@MireMexInternalLibraryAPI
public class DensityMapSystem implements IUpdatable, Serializable {

    private static final long serialVersionUID = 1L;

    private final AreaUnits areaUnits;

    /**
     * Created when the first processor is stored. The outer map is an IdentityHashMap, so two
     * Level objects that are equal but distinct get separate processors; the inner maps are
     * EnumMaps keyed by type, then basis.
     */
    private Map<Level, Map<DensityMapType, Map<DensityMapBasisType, IDensityMapProcessor>>> processorsByLevel;
    /**
     * Keyed by distributor level (by identity), then by type and basis, so each distributor level
     * keeps its own found level.
     */
    private Map<Level, Map<DensityMapType, Map<DensityMapBasisType, Level>>> levelsByType;

    /**
     * Holds the same processors in creation order, each appended once right after it is stored;
     * update walks this list.
     */
    private List<IDensityMapProcessor> processorList = new ArrayList<>();

    private final IDensityMapFactory factory;

    public DensityMapSystem(IDensityMapFactory factory, AreaUnits areaUnits) {
        this.areaUnits = areaUnits;
        this.factory = factory;
    }

    /**
     * Returns true only when a processor is stored for the key and implements IAgentContainer; a
     * processor that is not a container gives false and is left unchanged.
     */
    private boolean changeAgent(Agent agent, Level focusLevel, DensityMapType densityMapType, DensityMapBasisType densityMapBasisType, boolean isAdd) {
        if (hasProcessor(focusLevel, densityMapType, densityMapBasisType)) {
            IDensityMapProcessor densityMapProcessor = tryGetDensityMapProcessor(focusLevel, densityMapType, densityMapBasisType);

            if (densityMapProcessor instanceof IAgentContainer) {
                IAgentContainer container = (IAgentContainer) densityMapProcessor;

                if (isAdd) {
                    container.addAgent(agent);
                } else {
                    container.removeAgent(agent);
                }

                return true;
            }
        }

        return false;
    }

    private boolean addAgentToProcessor(Agent agent, Level focusLevel, DensityMapType densityMapType, DensityMapBasisType densityMapBasisType) {
        return changeAgent(agent, focusLevel, densityMapType, densityMapBasisType, true);
    }

    private boolean removeAgentFromProcessor(Agent agent, Level focusLevel, DensityMapType densityMapType, DensityMapBasisType densityMapBasisType) {
        return changeAgent(agent, focusLevel, densityMapType, densityMapBasisType, false);
    }


    /**
     * Uses the agent's own level as the focus level and never attaches a controller.
     */
    public void addAgent(Agent agent, DensityMapType densityMapType, DensityMapBasisType densityMapBasisType) {
        addAgent(agent, agent.getLevel(), densityMapType, densityMapBasisType, false);
    }

    public void addAgent(Agent agent, Level focusLevel, DensityMapType densityMapType, DensityMapBasisType densityMapBasisType) {
        addAgent(agent, focusLevel, densityMapType, densityMapBasisType, false);
    }

    /**
     * Ignores null arguments and pairs the factory denies. A null focus level is replaced by the
     * level DensityMapUtils finds from the agent; if that is null too, nothing is created or
     * added. After a failed first add, the processor is initialized and the add is retried once.
     */
    public void addAgent(Agent agent, Level focusLevel, DensityMapType densityMapType, DensityMapBasisType densityMapBasisType, boolean addOnController) {
        if (agent == null || densityMapType == null || densityMapBasisType == null) return;
        if (!factory.isAccessed(densityMapType, densityMapBasisType)) return;

        if (focusLevel == null) {
            focusLevel = DensityMapUtils.findLevelWithDensityMap(agent, densityMapType, densityMapBasisType);
        }

        if (!addAgentToProcessor(agent, focusLevel, densityMapType, densityMapBasisType)) {
            // The controller path creates the processor only if a level holding a density map of
            // this type and basis is found from focusLevel; otherwise the retry below finds no
            // processor and the agent is not added.
            if (addOnController) {
                initializeDensityMapController(focusLevel, densityMapType, densityMapBasisType);
            } else {
                initializeDensityMapProcessor(focusLevel, densityMapType, densityMapBasisType);
            }

            addAgentToProcessor(agent, focusLevel, densityMapType, densityMapBasisType);
        }
    }

    /**
     * Unlike addAgent, a null focus level is not resolved and no processor is created, so removal
     * only reaches a processor already stored for that exact level object.
     */
    public void removeAgent(Agent agent, Level focusLevel, DensityMapType densityMapType, DensityMapBasisType densityMapBasisType) {
        if (agent == null || densityMapType == null || densityMapBasisType == null) return;
        if (!factory.isAccessed(densityMapType, densityMapBasisType)) return;

        removeAgentFromProcessor(agent, focusLevel, densityMapType, densityMapBasisType);
    }

    private void updateProcessor(IDensityMapProcessor processor) {
        if (processor instanceof IUpdatable) {
            ((IUpdatable) processor).update();
        }
    }

    @Override
    public void update() {
        forEachProcessor(this::updateProcessor);
    }

    /**
     * Returns the level DensityMapUtils finds from distributorLevel for this type and basis,
     * caching it per distributor level object. A null result is not stored, because
     * computeIfAbsent records no mapping for null, so a later call searches again.
     */
    private Level findCachedLevel(Level distributorLevel, DensityMapType densityMapType, DensityMapBasisType densityMapBasisType) {
        if (levelsByType == null) {
            levelsByType = new IdentityHashMap<>();
        }

        Map<DensityMapType, Map<DensityMapBasisType, Level>> levelsForDistributor = levelsByType.computeIfAbsent(distributorLevel, level -> new EnumMap<>(DensityMapType.class));

        if (levelsForDistributor.containsKey(densityMapType) && levelsForDistributor.get(densityMapType).containsKey(densityMapBasisType)) {
            return levelsForDistributor.get(densityMapType).get(densityMapBasisType);
        }

        return levelsForDistributor
                .computeIfAbsent(densityMapType, key -> new EnumMap<>(DensityMapBasisType.class))
                .computeIfAbsent(densityMapBasisType, key -> DensityMapUtils.findLevelWithDensityMap(distributorLevel, densityMapType, densityMapBasisType));
    }

    /**
     * Returns false when distributorLevel is null, no level with a matching density map is found,
     * the processor cannot be obtained, or the factory returns no controller. If a processor is
     * already stored, it returns true without creating a controller, so a controller is attached
     * only alongside a processor created by this call.
     */
    public boolean initializeDensityMapController(Level distributorLevel, DensityMapType densityMapType, DensityMapBasisType densityMapBasisType) {
        if (distributorLevel == null) {
            return false;
        }

        Level levelWithDensityMap = findCachedLevel(distributorLevel, densityMapType, densityMapBasisType);

        if (levelWithDensityMap == null) {
            return false;
        }

        DensityMap densityMap = levelWithDensityMap.getDensityMap(densityMapType, densityMapBasisType);

        if (densityMap == null) {
            return false;
        }

        if (hasProcessor(distributorLevel, densityMapType, densityMapBasisType)) {
            return true;
        }

        IDensityMapProcessor processor = getDensityMapProcessor(distributorLevel, densityMapType, densityMapBasisType);

        if (processor == null) {
            return false;
        }

        IDensityMapController controller = factory.createController(distributorLevel, processor, densityMap);

        if (controller == null) {
            return false;
        }

        processor.addListener(controller);

        return true;
    }

    /**
     * Creates the processor on demand, so this can be the call that first brings one into
     * existence; a null level, a denied pair or a factory that returns no processor drops the
     * listener without notice.
     */
    public void addDensityMapProcessorListener(Level distributorLevel, DensityMapType densityMapType, DensityMapBasisType densityMapBasisType, IDensityListener densityListener) {
        if (distributorLevel == null) return;
        if (!factory.isAccessed(densityMapType, densityMapBasisType)) return;

        IDensityMapProcessor densityMapProcessor = getDensityMapProcessor(distributorLevel, densityMapType, densityMapBasisType);

        if (densityMapProcessor == null) {
            return;
        }

        densityMapProcessor.addListener(densityListener);
    }

    /**
     * Does nothing if a processor is already stored; a null from the factory stores nothing, so
     * the next call asks the factory again.
     */
    public void initializeDensityMapProcessor(Level distributorLevel, DensityMapType densityMapType, DensityMapBasisType densityMapBasisType) {
        if (distributorLevel == null) {
            return;
        }

        if (!factory.isAccessed(densityMapType, densityMapBasisType)) return;

        if (hasProcessor(distributorLevel, densityMapType, densityMapBasisType)) {
            return;
        }


        IDensityMapProcessor processor = factory.createProcessor(distributorLevel, densityMapType, densityMapBasisType, areaUnits);
        if (processor == null) {
            return;
        }

        if (processorsByLevel == null) {
            processorsByLevel = new IdentityHashMap<>();
        }

        processorsByLevel
                .computeIfAbsent(distributorLevel, level -> new EnumMap<>(DensityMapType.class))
                .computeIfAbsent(densityMapType, type -> new EnumMap<>(DensityMapBasisType.class))
                .computeIfAbsent(densityMapBasisType, basisType -> processor);

        processorList.add(processor);
    }

    /**
     * Creating counterpart of tryGetDensityMapProcessor; returns null when the level is null, the
     * pair is denied, or the factory gave no processor.
     */
    public IDensityMapProcessor getDensityMapProcessor(Level distributorLevel, DensityMapType densityMapType, DensityMapBasisType densityMapBasisType) {
        if (distributorLevel == null) {
            return null;
        }

        if (!factory.isAccessed(densityMapType, densityMapBasisType)) return null;

        if (!hasProcessor(distributorLevel, densityMapType, densityMapBasisType)) {
            initializeDensityMapProcessor(distributorLevel, densityMapType, densityMapBasisType);
        }

        return tryGetDensityMapProcessor(distributorLevel, densityMapType, densityMapBasisType);
    }

    /**
     * Never creates anything; returns null when nothing is stored for the key or the pair is
     * denied.
     */
    public IDensityMapProcessor tryGetDensityMapProcessor(Level distributorLevel, DensityMapType densityMapType, DensityMapBasisType densityMapBasisType) {
        if (!hasProcessor(distributorLevel, densityMapType, densityMapBasisType)) {
            return null;
        }

        return processorsByLevel.get(distributorLevel).get(densityMapType).get(densityMapBasisType);
    }

    /**
     * Answers false for a denied pair even when a processor is stored for it; update still reaches
     * such a processor through processorList.
     */
    public boolean hasProcessor(Level distributorLevel, DensityMapType densityMapType, DensityMapBasisType densityMapBasisType) {
        if (!factory.isAccessed(densityMapType, densityMapBasisType)) return false;

        return processorsByLevel != null
                && processorsByLevel.containsKey(distributorLevel)
                && processorsByLevel.get(distributorLevel).containsKey(densityMapType)
                && processorsByLevel.get(distributorLevel).get(densityMapType).containsKey(densityMapBasisType);
    }

    private void forEachProcessor(Consumer<? super IDensityMapProcessor> process) {
        if (processorsByLevel == null) {
            return;
        }

        processorList.forEach(process);
    }
}
