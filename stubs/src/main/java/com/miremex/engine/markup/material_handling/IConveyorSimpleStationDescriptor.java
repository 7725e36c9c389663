// Stand-in for the simulation engine (host): the library's descriptor of a simple conveyor station,
// which holds the station's properties and its actions; the markup reads them through it.
package com.miremex.engine.markup.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.TimeUnits;
import com.miremex.engine.markup.Attractor;
import com.miremex.engine.markup.ConveyorSimpleStationDelayType;
import com.miremex.engine.markup.ConveyorSimpleStationLoadingMode;
import com.miremex.engine.markup.ConveyorSimpleStationProcessingMode;
import com.miremex.engine.markup.INode;

import java.util.List;

public interface IConveyorSimpleStationDescriptor<T> {
    int getCapacity();

    ConveyorSimpleStationDelayType getDelayType();

    ConveyorSimpleStationLoadingMode getLoadingMode();

    ConveyorSimpleStationProcessingMode getProcessingMode();

    boolean isUseResources();

    boolean isSeizeFromOnePool();

    boolean isCustomizeResourceChoice();

    Object getResourceDestinationType();

    double getStatisticsStartTime();

    double processTime(T agent, List<T> group, TimeUnits units);

    Agent[][] resourceSets(T agent, List<T> group);

    Agent resourcePool(T agent, List<T> group);

    int resourceQuantity(T agent, List<T> group);

    boolean sendResources(T agent, List<T> group, Agent station);

    INode<?, ?> resourceDestinationNode(T agent, List<T> group, Agent station);

    Attractor resourceDestinationAttractor(T agent, List<T> group, Agent station);

    double resourceDestinationX(T agent, List<T> group, Agent station);

    double resourceDestinationY(T agent, List<T> group, Agent station);

    double resourceDestinationZ(T agent, List<T> group, Agent station);

    boolean movingGoHome(T agent, List<T> group, Agent station);

    boolean getResourceChoiceCondition(T agent, List<T> group, Agent station, Object pool);

    void onProcessStarted(T agent, List<T> group);

    void onProcessFinished(T agent, List<T> group);

    void onLeadingEdgeEnter(T agent);

    void onTrailingEdgeEnter(T agent);

    void onLeadingEdgeExit(T agent);

    void onTrailingEdgeExit(T agent);

    void onFailed();

    void onRepaired();
}
