// Stand-in for the simulation engine (host): a simple station on a conveyor path, which processes
// the items stopped in it; its properties and actions are those of its library descriptor.
package com.miremex.engine.markup;

import com.miremex.engine.Agent;
import com.miremex.engine.TimeUnits;
import com.miremex.engine.markup.material_handling.IConveyorSimpleStationDescriptor;

import java.util.List;

public class ConveyorSimpleStation<T extends Agent> extends ConveyorStation<T> {
    private IConveyorSimpleStationDescriptor<T> libraryDescriptor;

    public ConveyorSimpleStation(ConveyorPath<?> conveyor, double offset, double length) {
        super(conveyor, offset, length);
    }

    public IConveyorSimpleStationDescriptor<T> getLibraryDescriptor() {
        return libraryDescriptor;
    }

    public void setLibraryDescriptor(IConveyorSimpleStationDescriptor<T> libraryDescriptor) {
        this.libraryDescriptor = libraryDescriptor;
    }

    public int getCapacity() {
        return libraryDescriptor.getCapacity();
    }

    public ConveyorSimpleStationDelayType getDelayType() {
        return libraryDescriptor.getDelayType();
    }

    public ConveyorSimpleStationLoadingMode getLoadingMode() {
        return libraryDescriptor.getLoadingMode();
    }

    public ConveyorSimpleStationProcessingMode getProcessingMode() {
        return libraryDescriptor.getProcessingMode();
    }

    public boolean isUseResources() {
        return libraryDescriptor.isUseResources();
    }

    public boolean isSeizeFromOnePool() {
        return libraryDescriptor.isSeizeFromOnePool();
    }

    public boolean isCustomizeResourceChoice() {
        return libraryDescriptor.isCustomizeResourceChoice();
    }

    public Object getResourceDestinationType() {
        return libraryDescriptor.getResourceDestinationType();
    }

    public double getStatisticsStartTime() {
        return libraryDescriptor.getStatisticsStartTime();
    }

    public double processTime(T agent, List<T> group, TimeUnits units) {
        return libraryDescriptor.processTime(agent, group, units);
    }

    public Agent[][] resourceSets(T agent, List<T> group) {
        return libraryDescriptor.resourceSets(agent, group);
    }

    public Agent resourcePool(T agent, List<T> group) {
        return libraryDescriptor.resourcePool(agent, group);
    }

    public int resourceQuantity(T agent, List<T> group) {
        return libraryDescriptor.resourceQuantity(agent, group);
    }

    public boolean sendResources(T agent, List<T> group, Agent station) {
        return libraryDescriptor.sendResources(agent, group, station);
    }

    public INode<?, ?> resourceDestinationNode(T agent, List<T> group, Agent station) {
        return libraryDescriptor.resourceDestinationNode(agent, group, station);
    }

    public Attractor resourceDestinationAttractor(T agent, List<T> group, Agent station) {
        return libraryDescriptor.resourceDestinationAttractor(agent, group, station);
    }

    public double resourceDestinationX(T agent, List<T> group, Agent station) {
        return libraryDescriptor.resourceDestinationX(agent, group, station);
    }

    public double resourceDestinationY(T agent, List<T> group, Agent station) {
        return libraryDescriptor.resourceDestinationY(agent, group, station);
    }

    public double resourceDestinationZ(T agent, List<T> group, Agent station) {
        return libraryDescriptor.resourceDestinationZ(agent, group, station);
    }

    public boolean movingGoHome(T agent, List<T> group, Agent station) {
        return libraryDescriptor.movingGoHome(agent, group, station);
    }

    public boolean getResourceChoiceCondition(T agent, List<T> group, Agent station, Object pool) {
        return libraryDescriptor.getResourceChoiceCondition(agent, group, station, pool);
    }

    public void onProcessStarted(T agent, List<T> group) {
        libraryDescriptor.onProcessStarted(agent, group);
    }

    public void onProcessFinished(T agent, List<T> group) {
        libraryDescriptor.onProcessFinished(agent, group);
    }

    public void onLeadingEdgeEnter(T agent) {
        libraryDescriptor.onLeadingEdgeEnter(agent);
    }

    public void onTrailingEdgeEnter(T agent) {
        libraryDescriptor.onTrailingEdgeEnter(agent);
    }

    public void onLeadingEdgeExit(T agent) {
        libraryDescriptor.onLeadingEdgeExit(agent);
    }

    public void onTrailingEdgeExit(T agent) {
        libraryDescriptor.onTrailingEdgeExit(agent);
    }

    public void onFailed() {
        libraryDescriptor.onFailed();
    }

    public void onRepaired() {
        libraryDescriptor.onRepaired();
    }
}
