/*
 * Counts pedestrians crossing a statistics line on a pedestrian level and turns the counts into a
 * moving-window hourly flow rate. loadSettings resolves the SegmentArea registered for
 * flowStatistics and derives three things from it: the line length, the unit normal of the counted
 * side and the grid cells around the segment. It then registers this object as the statistics'
 * data source. Settings updates reach updateCrossings through CounterListener, which adds newly
 * arrived pedestrians to the open FlowCounter interval and to a running total. A cyclic tickEvent
 * closes an interval every 10 seconds and recomputes the rate that traffic and intensity read,
 * while the remaining members wire parameters, levels, shapes and events into the engine.
 */
package com.miremex.libraries.pedestrian;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentExtension;
import com.miremex.engine.AgentList;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.MireMexCustomSerializationMode;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.Engine;
import com.miremex.engine.EventOriginator;
import com.miremex.engine.EventTimeout;
import com.miremex.engine.ExtAgentWithSpatialMetrics;
import com.miremex.engine.ExtWithSpaceType;
import com.miremex.engine.UtilitiesArray;
import com.miremex.engine.database.LoggingType;
import com.miremex.engine.elements.IElementDescriptor;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.PedFlowStatistics;
import com.miremex.engine.markup.PedFlowStatisticsDataSource;
import com.miremex.engine.presentation.ModelElementDescriptor;
import com.miremex.engine.presentation.ShapeModelElementsGroup;
import com.miremex.engine.presentation.ShapeOval;
import com.miremex.engine.presentation.ShapePolyLine;
import com.miremex.engine.presentation.ShapeRectangle;
import com.miremex.engine.presentation.ShapeText;
import com.miremex.engine.presentation.ShapeTopLevelPresentationGroup;
import com.miremex.engine.presentation.UtilitiesColor;
import com.miremex.libraries.modules.core.GridPatternIterator;

import java.awt.Font;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implements PedFlowStatisticsDataSource so that loadSettings can pass this instance to
 * flowStatistics.setDataSource.
 */
public class PedFlowStatisticsDescriptor_xjal extends PedBlock_xjal implements PedFlowStatisticsDataSource {
    /**
     * The configured line element. computeDirection reads its direction setting and end points,
     * and updateCrossings re-reads the direction on every pass. findStatisticsLocation uses it as
     * the key for the registered SegmentArea. Its default is null.
     */
    public PedFlowStatistics flowStatistics;
    @MireMexInternalCodegenAPI
    private static String[] parameterNames;
    /**
     * Resolved once in loadSettings. Its segment supplies flowLength and the watched cells, and
     * its contains test defines the band in which a pedestrian counts as being on the line.
     */
    private SegmentArea statisticsLocation;
    /**
     * Length of the statistics segment, used as the divisor in intensity.
     */
    private double flowLength;
    /**
     * Fixed after collectWatchedCells. updateCrossings scans only these cells on every update,
     * instead of every pedestrian on the level.
     */
    private ConstraintGridCell[] watchedCells;
    /**
     * Gets one increment per counted crossing from updateCrossings and one endInterval per
     * tickEvent occurrence. initCounters replaces it, which also discards its window.
     */
    private FlowCounter counter;
    /**
     * Running total, incremented at the same point as counter.increment. Unlike the window, it is
     * not shortened by ageing out or by reset; only initCounters sets it back to zero.
     */
    private long pedCount;
    /**
     * Unit normal pointing to the counted side. It holds computed values only after
     * computeDirection has handled a LEFT or RIGHT setting; with BOTH it stays as new Vector2D()
     * left it.
     */
    private Vector2D direction;
    /**
     * A single listener object for the life of the descriptor, so dispose removes the same
     * instance that loadSettings added.
     */
    private final CounterListener listener = new CounterListener();
    @MireMexCustomSerialization
    private transient LinkedHashSet<Agent> countedAgents = new LinkedHashSet<>();

    @MireMexInternalCodegenAPI
    public PedFlowStatistics _flowStatistics_DefaultValue_xjal() {
        final PedFlowStatisticsDescriptor_xjal self = this;
        // A descriptor created without a value keeps flowStatistics null until setParameter,
        // set_flowStatistics or the one-argument constructor supplies one.
        return null;
    }

    /**
     * Compares by reference, so setting the same object again fires no change callbacks.
     */
    public void set_flowStatistics(PedFlowStatistics flowStatistics) {
        if (flowStatistics == this.flowStatistics) {
            return;
        }
        PedFlowStatistics flowStatistics_old = this.flowStatistics;
        this.flowStatistics = flowStatistics;
        // The field already holds the new value when the hook runs, so the hook sees the new value
        // in the field and the previous one in its argument. The general onChange runs after it.
        onChange_flowStatistics_xjal(flowStatistics_old);
        onChange(); 
    }

    /**
     * Passes the current value as the "old" one, so handlers see no difference between the two.
     */
    protected void onChange_flowStatistics() {
        onChange_flowStatistics_xjal(flowStatistics); 
    }

    @MireMexInternalCodegenAPI
    protected void onChange_flowStatistics_xjal(PedFlowStatistics flowStatistics_old) {
    }

    @Override
    public void setParametersToDefaultValues() {
        // Superclass parameters are reset first. flowStatistics is then assigned directly, so
        // restoring defaults fires no change hooks.
        super.setParametersToDefaultValues();
        flowStatistics = _flowStatistics_DefaultValue_xjal();
    }

    @Override
    public boolean setParameter(String name, Object value, boolean triggerChange) {
        switch (name) {
            case "flowStatistics" :
                // Without triggerChange the field is assigned directly and no change callbacks
                // run.
                if (triggerChange) {
                    set_flowStatistics((PedFlowStatistics)value);
                }
                else {
                    this.flowStatistics = (PedFlowStatistics)value;
                }
                // Returning true tells the caller the name was handled here. Unknown names go to
                // the superclass, which decides the result.
                return true;
            default: 
                return super.setParameter(name, value, triggerChange);
        }
    }

    @Override
    public <T> T getParameter(String name) {
        switch (name) {
            case "flowStatistics" :
                // The cast is unchecked, so a caller asking for the wrong type gets a
                // ClassCastException only where the result is used.
                return (T)this.flowStatistics;
        }
        return super.getParameter(name);
    }

    /**
     * The list is built once and cached in a static field shared by every instance. It is the
     * superclass names followed by "flowStatistics".
     */
    @Override
    public String[] getParameterNames() {
        if(parameterNames == null) {
            List<String> names = new ArrayList<>(Arrays.asList(super.getParameterNames()));
            names.add("flowStatistics");
            parameterNames = names.toArray(new String[names.size()]);
        }
        return parameterNames;
    }

    @Override
    @MireMexInternalCodegenAPI
    public Map<String, IElementDescriptor> getElementDesciptors() {
        return elementDescriptors;
    }

    @MireMexInternalCodegenAPI
    private static Map<String, IElementDescriptor> elementDescriptors = createElementDescriptors(PedFlowStatisticsDescriptor_xjal.class);

    /**
     * Cyclic timer that drives the FlowCounter window. The engine hooks below recognise it by
     * reference, so any other EventTimeout passed to them falls through to the superclass.
     */
    public EventTimeout tickEvent = new EventTimeout(this);

    @Override
    @MireMexInternalCodegenAPI
    public String getNameOf(EventTimeout event) {
        if(event == tickEvent)
            return "tickEvent";
        return super.getNameOf(event);
    }

    @Override
    @MireMexInternalCodegenAPI
    public EventTimeout.Mode getModeOf(EventTimeout event) {
        if(event == tickEvent)
            return EVENT_TIMEOUT_MODE_CYCLIC;
        return super.getModeOf(event);
    }

    @Override
    @MireMexInternalCodegenAPI
    public double getFirstOccurrenceTime(EventTimeout timeout) {
        if (timeout == tickEvent ) {
            // The first tick fires at time zero, then every 10 seconds (see evaluateTimeoutOf).
            // Each tick closes one FlowCounter interval.
            return toModelTime(0, MINUTE);
        }
        return super.getFirstOccurrenceTime(timeout);
    }

    @Override
    @MireMexInternalCodegenAPI
    public double evaluateTimeoutOf(EventTimeout timeout) {
        if (timeout == tickEvent ) {
            // The 10-second period is built into FlowCounter: 30 samples make five minutes, and
            // updateRate scales by 60 / 5. Changing it here alone changes the window length while
            // the hourly scaling stays the same. For example, a 20-second period would span ten
            // minutes but still be multiplied by 12.
            return toModelTime(10, SECOND);
        }
        return super.evaluateTimeoutOf(timeout);
    }

    @Override
    @MireMexInternalCodegenAPI
    public void executeActionOf(EventTimeout tothis) {
        if(tothis == tickEvent) {
            EventTimeout self = tothis;
            // Closes the current 10-second interval and recomputes the rate. Crossings themselves
            // are counted by the listener, not here.
            counter.endInterval();
            return;
        }
        super.executeActionOf(tothis);
    }

    @MireMexInternalCodegenAPI
	protected static final int _STATECHART_COUNT_xjal = 0;

    /**
     * Hourly rate as of the latest tick. Crossings since then sit in the open interval and show up
     * only after the next endInterval. It is 0 after construction and after reset.
     */
    public double traffic() {
        return counter.getRate();
    }

    /**
     * Traffic per unit of line length. A zero-length segment gives Infinity, or NaN when traffic
     * is also zero.
     */
    public double intensity() {
        // With traffic 504 and a segment of length 4, the result is 126.
        return traffic() / flowLength;
    }

    /**
     * Clears only the rate window. The running total returned by countPeds is kept.
     */
    public void reset() {
        counter.reset();
    }

    /**
     * Order matters here. The location must be found before flowLength and the watched cells are
     * derived from it. The data source is handed to flowStatistics last, after everything it may
     * read has been set. A null flowStatistics fails here.
     */
    @Override
    void loadSettings() {
        super.loadSettings();
        // The listener's onUpdate drives updateCrossings. It is removed again in dispose.
        getSettings().addListener(listener);
        statisticsLocation = this.findStatisticsLocation();
        flowLength = statisticsLocation.getSegment().getLength();
        // Writes into the Vector2D created by initCounters, so initCounters must run before this.
        this.computeDirection();
        // Reads statisticsLocation, so it must follow the assignment above.
        this.collectWatchedCells();
        flowStatistics.setDataSource(this);
    }

    private SegmentArea findStatisticsLocation() {
        // The cast throws ClassCastException if the location registered for flowStatistics is of
        // another type.
        return (SegmentArea)getSettings().getLocations().getLocation(flowStatistics);
    }

    private void updateCrossings() {
        // Starts as a copy of every counted pedestrian. Each one still found inside the band is
        // removed below, so what remains at the end are counted pedestrians that no watched cell
        // reported in this pass.
        Set<Agent> goneAgents = new LinkedHashSet<>(countedAgents);
        for (int i = 0; i < watchedCells.length; i++) {
            List<Agent> agents = watchedCells[i].getAgents();
            for (Agent ped : agents) {
                PedExtension ext = PedExtension.findExtension(ped);
                // The tolerance widens the band by 0.25 m plus the pedestrian's own radius, so a
                // pedestrian with radius 0.2 m is tested against 0.45 m. Staying inside this band
                // keeps a pedestrian in countedAgents, so a pedestrian lingering on the line is
                // counted once, not on every update.
                if (statisticsLocation.contains(ext.getPosition(), 0.25 + ext.getRadius(), METER)) {
                    if (!countedAgents.contains(ped)) {
                        // Read only for a pedestrian not yet counted. A pedestrian already in
                        // countedAgents is not rechecked, even if they turn round.
                        Vector2D pedDirection = ext.getVelocityVector();
                        // With BOTH, velocity is ignored, so even a pedestrian standing still is
                        // counted on the first pass that finds them in the band.
                        if (flowStatistics.getDirection() != FLOW_STATISTICS_BOTH) {
                            // skip pedestrians not moving towards the counted side
                            if (direction.x * pedDirection.x + direction.y * pedDirection.y <= 0) continue;
                        }
                        // Both counts move together: counter feeds the windowed rate and pedCount
                        // the lifetime total.
                        counter.increment();
                        pedCount++;
                        // Marking the pedestrian here also stops a second count within this same
                        // pass, even if the pedestrian is returned by more than one registry.
                        countedAgents.add(ped);
                    }
                    goneAgents.remove(ped);
                } else {
                    // Leaving the band clears the mark at once, so a later return is counted as a
                    // new crossing.
                    countedAgents.remove(ped);
                }
            }
        }
        // Drops counted pedestrians that no watched cell reported, so if one reappears on the line
        // later they are counted again.
        countedAgents.removeAll(goneAgents);
    }

    /**
     * Builds the unit normal of the statistics line that marks the counted side. For a line from
     * (0,0) to (2,0), LEFT sets (dirY, -dirX) = (0, -2) and RIGHT sets (0, 2), each then divided
     * by len. Any other setting leaves direction untouched, and updateCrossings does not read it
     * in that case.
     */
    private void computeDirection() {
        switch (flowStatistics.getDirection()) {
            case FLOW_STATISTICS_LEFT:
                double dirX = flowStatistics.getEndX() - flowStatistics.getStartX();
                double dirY = flowStatistics.getEndY() - flowStatistics.getStartY();
                double len = getLength(dirX, dirY);
                // The LEFT and RIGHT normals are exact negatives of each other, so switching the
                // setting switches which side counts.
                direction.set(dirY, -dirX);
                direction.divideBy(len);
                break;
            case FLOW_STATISTICS_RIGHT:
                dirX = flowStatistics.getEndX() - flowStatistics.getStartX();
                dirY = flowStatistics.getEndY() - flowStatistics.getStartY();
                len = getLength(dirX, dirY);
                direction.set(-dirY, dirX);
                direction.divideBy(len);
                break;
        }
    }

    /**
     * Total pedestrians counted since the counters were created. reset never clears it.
     */
    public long countPeds() {
        return pedCount;
    }

    /**
     * Gathers every grid registry the segment passes through plus each one's neighbourhood. This
     * lets pedestrians in an adjacent cell who still overlap the band be seen. It runs once from
     * loadSettings, so the watched cells never change afterwards.
     */
    private void collectWatchedCells() {
        PedLevel_xjal level = this.statisticsLocation.getLevel();
        Segment line = statisticsLocation.getSegment();
        // Cells the segment itself passes through, taken from the level's avoidance field. The
        // loop below grows this same set.
        Set<ConstraintGridCell> cells = level.getLevelSystem().getAvoidanceField()
            .getCellsIntersecting(line.getPoint(0).getX(), line.getPoint(0).getY(),
                line.getPoint(1).getX(), line.getPoint(1).getY());
        // Iterates over an array copy because cells grows inside the loop, and adding to a set
        // while iterating it fails. Only the neighbours of the original cells are added, not
        // neighbours of neighbours. The set removes duplicates.
        for (ConstraintGridCell cell : cells.toArray(new ConstraintGridCell[cells.size()])) {
            // Walks the neighbourhood pattern around the cell's grid indices in the same avoidance
            // field. Each element it yields is cast to ConstraintGridCell below, so any other
            // element type throws ClassCastException.
            GridPatternIterator i = new GridPatternIterator(
                level.getLevelSystem().getAvoidanceField(),
                GridPatternType.NEIGHBORHOOD,
                cell.getXIndex(),
                cell.getYIndex()
            );
            while (i.hasNext()) {
                cells.add((ConstraintGridCell)i.next());
            }
        }
        // Plain array snapshot that updateCrossings indexes on every update.
        watchedCells = cells.toArray(new ConstraintGridCell[cells.size()]);
    }

    /**
     * Reads nothing from the stream, so no custom state is restored here.
     */
    public void readCustomData(ObjectInputStream in) {

    }

    @MireMexCustomSerialization(MireMexCustomSerializationMode.REFERENCE)
    public transient PedSettings pedSettings;

    @MireMexCustomSerialization(MireMexCustomSerializationMode.REFERENCE)
    public transient PedLevel_xjal pedLevel_xjal;

    /**
     * Undoes the listener registration made in loadSettings, so the settings stop calling
     * updateCrossings on this instance.
     */
    @Override
    void dispose() {
        super.dispose();
        // Removes the same final listener object that loadSettings added, relying on getSettings
        // returning the settings object used there.
        getSettings().removeListener(listener);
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
    protected static final Font _ParametersLabel_Font = new Font("SansSerif", Font.BOLD, 16);
    @MireMexInternalCodegenAPI
    protected static final Font _FunctionsLabel_Font = _ParametersLabel_Font;
    @MireMexInternalCodegenAPI
    protected static final Font _VariablesLabel_Font = _ParametersLabel_Font;
    @MireMexInternalCodegenAPI
    protected static final Font _EventsLabel_Font = _ParametersLabel_Font;
    /**
     * Shape IDs run consecutively from 2 to 23, and _SHAPE_NEXT_ID_xjal holds the next free value.
     * onShapeClick switches on these IDs.
     */
    @MireMexInternalCodegenAPI
    protected static final int _ParametersLabel = 2; 
    @MireMexInternalCodegenAPI
    protected static final int _FunctionsLabel = 3; 
    @MireMexInternalCodegenAPI
    protected static final int _VariablesLabel = 4; 
    @MireMexInternalCodegenAPI
    protected static final int _EventsLabel = 5; 
    @MireMexInternalCodegenAPI
    protected static final int _polyline2 = 6; 
    @MireMexInternalCodegenAPI
    protected static final double[] _polyline2_pointsDX_xjal() {
        return new double[] {
          /* #0 */ 0.0, /* #1 */ -5.0, /* #2 */ 0.0, /* #3 */ 30.0, /* #4 */ 35.0, /* #5 */ 30.0
        };
    }
    @MireMexInternalCodegenAPI
    protected static final double[] _polyline2_pointsDY_xjal() {
        return new double[] {
          /* #0 */ 0.0, /* #1 */ 10.0, /* #2 */ 20.0, /* #3 */ 20.0, /* #4 */ 10.0, /* #5 */ 0.0
        };
    }
    @MireMexInternalCodegenAPI
    protected static final double[] _polyline2_pointsDZ_xjal() {
        return new double[] {
          /* #0 */ 0.0, /* #1 */ 0.0, /* #2 */ 0.0, /* #3 */ 0.0, /* #4 */ 0.0, /* #5 */ 0.0
        };
    }
    @MireMexInternalCodegenAPI
    protected static final int _rectangle = 7; 
    @MireMexInternalCodegenAPI
    protected static final int _rectangle1 = 8; 
    @MireMexInternalCodegenAPI
    protected static final int _rectangle2 = 9; 
    @MireMexInternalCodegenAPI
    protected static final int _rectangle3 = 10; 
    @MireMexInternalCodegenAPI
    protected static final int _polyLine31 = 11; 
    @MireMexInternalCodegenAPI
    protected static final double[] _polyLine31_pointsDX_xjal() {
        return new double[] {
          /* #0 */ 0.0, /* #1 */ 2.0, /* #2 */ 2.0
        };
    }
    @MireMexInternalCodegenAPI
    protected static final double[] _polyLine31_pointsDY_xjal() {
        return new double[] {
          /* #0 */ 0.0, /* #1 */ 3.0, /* #2 */ 6.0
        };
    }
    @MireMexInternalCodegenAPI
    protected static final double[] _polyLine31_pointsDZ_xjal() {
        return new double[] {
          /* #0 */ 0.0, /* #1 */ 0.0, /* #2 */ 0.0
        };
    }
    @MireMexInternalCodegenAPI
    protected static final int _polyLine30 = 12; 
    @MireMexInternalCodegenAPI
    protected static final double[] _polyLine30_pointsDX_xjal() {
        return new double[] {
          /* #0 */ 0.0, /* #1 */ -1.0, /* #2 */ -2.0
        };
    }
    @MireMexInternalCodegenAPI
    protected static final double[] _polyLine30_pointsDY_xjal() {
        return new double[] {
          /* #0 */ 0.0, /* #1 */ 3.0, /* #2 */ 6.0
        };
    }
    @MireMexInternalCodegenAPI
    protected static final double[] _polyLine30_pointsDZ_xjal() {
        return new double[] {
          /* #0 */ 0.0, /* #1 */ 0.0, /* #2 */ 0.0
        };
    }
    @MireMexInternalCodegenAPI
    protected static final int _polyLine28 = 13; 
    @MireMexInternalCodegenAPI
    protected static final double[] _polyLine28_pointsDX_xjal() {
        return new double[] {
          /* #0 */ 0.0, /* #1 */ -2.0, /* #2 */ -3.0
        };
    }
    @MireMexInternalCodegenAPI
    protected static final double[] _polyLine28_pointsDY_xjal() {
        return new double[] {
          /* #0 */ 0.0, /* #1 */ 2.0, /* #2 */ 4.0
        };
    }
    @MireMexInternalCodegenAPI
    protected static final double[] _polyLine28_pointsDZ_xjal() {
        return new double[] {
          /* #0 */ 0.0, /* #1 */ 0.0, /* #2 */ 0.0
        };
    }
    @MireMexInternalCodegenAPI
    protected static final int _polyLine27 = 14; 
    @MireMexInternalCodegenAPI
    protected static final double[] _polyLine27_pointsDX_xjal() {
        return new double[] {
          /* #0 */ 0.0, /* #1 */ 1.0, /* #2 */ 2.0
        };
    }
    @MireMexInternalCodegenAPI
    protected static final double[] _polyLine27_pointsDY_xjal() {
        return new double[] {
          /* #0 */ 0.0, /* #1 */ 2.0, /* #2 */ 4.0
        };
    }
    @MireMexInternalCodegenAPI
    protected static final double[] _polyLine27_pointsDZ_xjal() {
        return new double[] {
          /* #0 */ 0.0, /* #1 */ 0.0, /* #2 */ 0.0
        };
    }
    @MireMexInternalCodegenAPI
    protected static final int _oval10 = 15; 
    @MireMexInternalCodegenAPI
    protected static final int _polyLine29 = 16; 
    @MireMexInternalCodegenAPI
    protected static final double[] _polyLine29_pointsDX_xjal() {
        return new double[] {
          /* #0 */ 0.0, /* #1 */ -1.0
        };
    }
    @MireMexInternalCodegenAPI
    protected static final double[] _polyLine29_pointsDY_xjal() {
        return new double[] {
          /* #0 */ 0.0, /* #1 */ 4.0
        };
    }
    @MireMexInternalCodegenAPI
    protected static final double[] _polyLine29_pointsDZ_xjal() {
        return new double[] {
          /* #0 */ 0.0, /* #1 */ 0.0
        };
    }
    @MireMexInternalCodegenAPI
    protected static final int _polyLine32 = 17; 
    @MireMexInternalCodegenAPI
    protected static final double[] _polyLine32_pointsDX_xjal() {
        return new double[] {
          /* #0 */ 0.0, /* #1 */ 2.0, /* #2 */ 2.0
        };
    }
    @MireMexInternalCodegenAPI
    protected static final double[] _polyLine32_pointsDY_xjal() {
        return new double[] {
          /* #0 */ 0.0, /* #1 */ 3.0, /* #2 */ 6.0
        };
    }
    @MireMexInternalCodegenAPI
    protected static final double[] _polyLine32_pointsDZ_xjal() {
        return new double[] {
          /* #0 */ 0.0, /* #1 */ 0.0, /* #2 */ 0.0
        };
    }
    @MireMexInternalCodegenAPI
    protected static final int _polyLine33 = 18; 
    @MireMexInternalCodegenAPI
    protected static final double[] _polyLine33_pointsDX_xjal() {
        return new double[] {
          /* #0 */ 0.0, /* #1 */ -1.0, /* #2 */ -2.0
        };
    }
    @MireMexInternalCodegenAPI
    protected static final double[] _polyLine33_pointsDY_xjal() {
        return new double[] {
          /* #0 */ 0.0, /* #1 */ 3.0, /* #2 */ 6.0
        };
    }
    @MireMexInternalCodegenAPI
    protected static final double[] _polyLine33_pointsDZ_xjal() {
        return new double[] {
          /* #0 */ 0.0, /* #1 */ 0.0, /* #2 */ 0.0
        };
    }
    @MireMexInternalCodegenAPI
    protected static final int _polyLine34 = 19; 
    @MireMexInternalCodegenAPI
    protected static final double[] _polyLine34_pointsDX_xjal() {
        return new double[] {
          /* #0 */ 0.0, /* #1 */ -2.0, /* #2 */ -3.0
        };
    }
    @MireMexInternalCodegenAPI
    protected static final double[] _polyLine34_pointsDY_xjal() {
        return new double[] {
          /* #0 */ 0.0, /* #1 */ 2.0, /* #2 */ 4.0
        };
    }
    @MireMexInternalCodegenAPI
    protected static final double[] _polyLine34_pointsDZ_xjal() {
        return new double[] {
          /* #0 */ 0.0, /* #1 */ 0.0, /* #2 */ 0.0
        };
    }
    @MireMexInternalCodegenAPI
    protected static final int _polyLine35 = 20; 
    @MireMexInternalCodegenAPI
    protected static final double[] _polyLine35_pointsDX_xjal() {
        return new double[] {
          /* #0 */ 0.0, /* #1 */ 1.0, /* #2 */ 2.0
        };
    }
    @MireMexInternalCodegenAPI
    protected static final double[] _polyLine35_pointsDY_xjal() {
        return new double[] {
          /* #0 */ 0.0, /* #1 */ 2.0, /* #2 */ 4.0
        };
    }
    @MireMexInternalCodegenAPI
    protected static final double[] _polyLine35_pointsDZ_xjal() {
        return new double[] {
          /* #0 */ 0.0, /* #1 */ 0.0, /* #2 */ 0.0
        };
    }
    @MireMexInternalCodegenAPI
    protected static final int _oval11 = 21; 
    @MireMexInternalCodegenAPI
    protected static final int _polyLine36 = 22; 
    @MireMexInternalCodegenAPI
    protected static final double[] _polyLine36_pointsDX_xjal() {
        return new double[] {
          /* #0 */ 0.0, /* #1 */ -1.0
        };
    }
    @MireMexInternalCodegenAPI
    protected static final double[] _polyLine36_pointsDY_xjal() {
        return new double[] {
          /* #0 */ 0.0, /* #1 */ 4.0
        };
    }
    @MireMexInternalCodegenAPI
    protected static final double[] _polyLine36_pointsDZ_xjal() {
        return new double[] {
          /* #0 */ 0.0, /* #1 */ 0.0
        };
    }
    @MireMexInternalCodegenAPI
    protected static final int _polyline = 23; 
    @MireMexInternalCodegenAPI
    protected static final double[] _polyline_pointsDX_xjal() {
        return new double[] {
          /* #0 */ 0.0, /* #1 */ 4.0, /* #2 */ 0.0, /* #3 */ 0.0
        };
    }
    @MireMexInternalCodegenAPI
    protected static final double[] _polyline_pointsDY_xjal() {
        return new double[] {
          /* #0 */ 0.0, /* #1 */ 3.0, /* #2 */ 6.0, /* #3 */ 0.0
        };
    }
    @MireMexInternalCodegenAPI
    protected static final double[] _polyline_pointsDZ_xjal() {
        return new double[] {
          /* #0 */ 0.0, /* #1 */ 0.0, /* #2 */ 0.0, /* #3 */ 0.0
        };
    }
    /**
     * Next unused shape ID, following _polyline at 23.
     */
    @MireMexInternalCodegenAPI
    protected static final int _SHAPE_NEXT_ID_xjal = 24;

    /**
     * The four labels are created hidden in createShapes and placed on level1. The remaining
     * shapes form the icon.
     */
    protected ShapeText ParametersLabel;
    protected ShapeText FunctionsLabel;
    protected ShapeText VariablesLabel;
    protected ShapeText EventsLabel;
    protected ShapePolyLine polyline2;
    protected ShapeRectangle rectangle;
    protected ShapeRectangle rectangle1;
    protected ShapeRectangle rectangle2;
    protected ShapeRectangle rectangle3;
    protected ShapePolyLine polyLine31;
    protected ShapePolyLine polyLine30;
    protected ShapePolyLine polyLine28;
    protected ShapePolyLine polyLine27;
    protected ShapeOval oval10;
    protected ShapePolyLine polyLine29;
    protected ShapePolyLine polyLine32;
    protected ShapePolyLine polyLine33;
    protected ShapePolyLine polyLine34;
    protected ShapePolyLine polyLine35;
    protected ShapeOval oval11;
    protected ShapePolyLine polyLine36;
    protected ShapePolyLine polyline;

    /**
     * Created in initLevels and appended after the superclass levels.
     */
    protected Level level1;
    private Level[] levels;

    @Override
    public Level[] getLevels() {
        // Null until initLevels runs, which happens in the three-argument constructor or in
        // instantiateBaseStructure_xjal. The other two constructors do not call it.
        return levels;
    }

    @MireMexInternalCodegenAPI
    private void createShapes() {
        // The four labels sit on one row at y = 60, with x = 70, 370, 670 and 980. Each is created
        // and then hidden with setVisible(false).
        ParametersLabel = new ShapeText( SHAPE_DRAW_2D, false, 70.0, 60.0, 0.0, 0.0, UtilitiesColor.gray, "Parameters", _ParametersLabel_Font, ALIGNMENT_LEFT );
        ParametersLabel.setVisible(false);
        FunctionsLabel = new ShapeText( SHAPE_DRAW_2D, false, 670.0, 60.0, 0.0, 0.0, UtilitiesColor.gray, "Functions", _FunctionsLabel_Font, ALIGNMENT_LEFT );
        FunctionsLabel.setVisible(false);
        VariablesLabel = new ShapeText( SHAPE_DRAW_2D, false, 370.0, 60.0, 0.0, 0.0, UtilitiesColor.gray, "Variables", _VariablesLabel_Font, ALIGNMENT_LEFT );
        VariablesLabel.setVisible(false);
        EventsLabel = new ShapeText( SHAPE_DRAW_2D, false, 980.0, 60.0, 0.0, 0.0, UtilitiesColor.gray, "Events", _EventsLabel_Font, ALIGNMENT_LEFT );
        EventsLabel.setVisible(false);
        // The anonymous subclass forwards clicks to onShapeClick with ID _polyline2 and modifiers
        // 0, where the click is consumed.
        polyline2 = new ShapePolyLine( SHAPE_DRAW_2D, true, -15.0, -10.0, 0.0, UtilitiesColor.darkOliveGreen, UtilitiesColor.yellowGreen, 6, _polyline2_pointsDX_xjal(), _polyline2_pointsDY_xjal(), _polyline2_pointsDZ_xjal(), true, 0.0, 1.0, LINE_STYLE_SOLID ) {
            @MireMexInternalCodegenAPI
            public boolean onClick(double _x, double _y) {
                return PedFlowStatisticsDescriptor_xjal.this.onShapeClick(_polyline2, 0, _x, _y);
            }
        };
        rectangle = new ShapeRectangle( SHAPE_DRAW_2D, true, 2.0, 4.0, 0.0, 0.0, UtilitiesColor.darkOliveGreen, UtilitiesColor.cyan, 3.0, 4.0, 10.0, 1.0, LINE_STYLE_SOLID );
        rectangle1 = new ShapeRectangle( SHAPE_DRAW_2D, true, 5.0, 1.0, 0.0, 0.0, UtilitiesColor.darkOliveGreen, UtilitiesColor.yellow, 3.0, 7.0, 10.0, 1.0, LINE_STYLE_SOLID );
        rectangle2 = new ShapeRectangle( SHAPE_DRAW_2D, true, 8.0, -4.0, 0.0, 0.0, UtilitiesColor.darkOliveGreen, UtilitiesColor.red, 3.0, 12.0, 10.0, 1.0, LINE_STYLE_SOLID );
        rectangle3 = new ShapeRectangle( SHAPE_DRAW_2D, true, 11.0, -1.0, 0.0, 0.0, UtilitiesColor.darkOliveGreen, UtilitiesColor.darkOrange, 3.0, 9.0, 10.0, 1.0, LINE_STYLE_SOLID );
        polyLine31 = new ShapePolyLine( SHAPE_DRAW_2D, true, -8.0, 2.0, 0.0, UtilitiesColor.darkOliveGreen, null, 3, _polyLine31_pointsDX_xjal(), _polyLine31_pointsDY_xjal(), _polyLine31_pointsDZ_xjal(), false, 0.0, 1.0, LINE_STYLE_SOLID );
        polyLine30 = new ShapePolyLine( SHAPE_DRAW_2D, true, -8.0, 2.0, 0.0, UtilitiesColor.darkOliveGreen, null, 3, _polyLine30_pointsDX_xjal(), _polyLine30_pointsDY_xjal(), _polyLine30_pointsDZ_xjal(), false, 0.0, 1.0, LINE_STYLE_SOLID );
        polyLine28 = new ShapePolyLine( SHAPE_DRAW_2D, true, -7.0, -1.0, 0.0, UtilitiesColor.darkOliveGreen, null, 3, _polyLine28_pointsDX_xjal(), _polyLine28_pointsDY_xjal(), _polyLine28_pointsDZ_xjal(), false, 0.0, 1.0, LINE_STYLE_SOLID );
        polyLine27 = new ShapePolyLine( SHAPE_DRAW_2D, true, -7.0, -1.0, 0.0, UtilitiesColor.darkOliveGreen, null, 3, _polyLine27_pointsDX_xjal(), _polyLine27_pointsDY_xjal(), _polyLine27_pointsDZ_xjal(), false, 0.0, 1.0, LINE_STYLE_SOLID );
        oval10 = new ShapeOval( SHAPE_DRAW_2D, true, -7.0, -3.0, 0.0, 0.0, UtilitiesColor.darkOliveGreen, UtilitiesColor.darkOliveGreen, 1.0, 1.0, 0.0, 1.0, LINE_STYLE_SOLID );
        polyLine29 = new ShapePolyLine( SHAPE_DRAW_2D, true, -7.0, -2.0, 0.0, UtilitiesColor.darkOliveGreen, null, 2, _polyLine29_pointsDX_xjal(), _polyLine29_pointsDY_xjal(), _polyLine29_pointsDZ_xjal(), false, 0.0, 1.0, LINE_STYLE_SOLID );
        polyLine32 = new ShapePolyLine( SHAPE_DRAW_2D, true, -13.0, -2.0, 0.0, UtilitiesColor.darkOliveGreen, null, 3, _polyLine32_pointsDX_xjal(), _polyLine32_pointsDY_xjal(), _polyLine32_pointsDZ_xjal(), false, 0.0, 1.0, LINE_STYLE_SOLID );
        polyLine33 = new ShapePolyLine( SHAPE_DRAW_2D, true, -13.0, -2.0, 0.0, UtilitiesColor.darkOliveGreen, null, 3, _polyLine33_pointsDX_xjal(), _polyLine33_pointsDY_xjal(), _polyLine33_pointsDZ_xjal(), false, 0.0, 1.0, LINE_STYLE_SOLID );
        polyLine34 = new ShapePolyLine( SHAPE_DRAW_2D, true, -12.0, -5.0, 0.0, UtilitiesColor.darkOliveGreen, null, 3, _polyLine34_pointsDX_xjal(), _polyLine34_pointsDY_xjal(), _polyLine34_pointsDZ_xjal(), false, 0.0, 1.0, LINE_STYLE_SOLID );
        polyLine35 = new ShapePolyLine( SHAPE_DRAW_2D, true, -12.0, -5.0, 0.0, UtilitiesColor.darkOliveGreen, null, 3, _polyLine35_pointsDX_xjal(), _polyLine35_pointsDY_xjal(), _polyLine35_pointsDZ_xjal(), false, 0.0, 1.0, LINE_STYLE_SOLID );
        oval11 = new ShapeOval( SHAPE_DRAW_2D, true, -12.0, -7.0, 0.0, 0.0, UtilitiesColor.darkOliveGreen, UtilitiesColor.darkOliveGreen, 1.0, 1.0, 0.0, 1.0, LINE_STYLE_SOLID );
        polyLine36 = new ShapePolyLine( SHAPE_DRAW_2D, true, -12.0, -6.0, 0.0, UtilitiesColor.darkOliveGreen, null, 2, _polyLine36_pointsDX_xjal(), _polyLine36_pointsDY_xjal(), _polyLine36_pointsDZ_xjal(), false, 0.0, 1.0, LINE_STYLE_SOLID );
        polyline = new ShapePolyLine( SHAPE_DRAW_2D, true, -3.0, -3.0, 0.0, UtilitiesColor.black, UtilitiesColor.black, 4, _polyline_pointsDX_xjal(), _polyline_pointsDY_xjal(), _polyline_pointsDZ_xjal(), false, 10.0, 1.0, LINE_STYLE_SOLID );
    }

    @MireMexInternalCodegenAPI
    private void initCustomShapes() {
    }

    @MireMexInternalCodegenAPI
    private void finishCreate() {
    }

    /**
     * Shapes are created only after level1 is registered alongside the superclass levels.
     */
    private void initLevels() {
        level1 = new Level( this, "level1", SHAPE_DRAW_2D3D, 0.0, true, true );
        
        // register levels
        levels = (Level[]) UtilitiesArray.concatenateArrays( super.getLevels(), new Level[] {
            level1
        } );

        createShapes();
    }

    /**
     * Only the four text labels go on level1. The icon shapes are handed to the icon group in
     * doCreate.
     */
    @MireMexInternalCodegenAPI
    private void addLevelElements() {
        level1.addAll(
            ParametersLabel,
            FunctionsLabel,
            VariablesLabel,
            EventsLabel
        );
    }

    @Override
    @MireMexInternalCodegenAPI
    public boolean onShapeClick(int shapeId, int modifiers, double x, double y) {
        switch(shapeId) {
        // A click on polyline2 is reported as handled and does not reach the superclass.
        case _polyline2:
        {
            ShapePolyLine polyline2 = this.polyline2;
            return true;
        }
        }
        return super.onShapeClick(shapeId, modifiers, x, y);
    }

    @Override
    @MireMexInternalCodegenAPI
    public ShapeTopLevelPresentationGroup getPresentationShape() {
        // Presentation group inherited from the superclass. doCreate initialises it with level1.
        return presentation;
    }

    @Override
    @MireMexInternalCodegenAPI
    public ShapeModelElementsGroup getModelElementsShape() {
        // Inherited icon group that doCreate fills with the 18 icon shapes.
        return icon;
    }

    public PedFlowStatisticsDescriptor_xjal(Engine engine, Agent owner, AgentList<? extends PedFlowStatisticsDescriptor_xjal> agentList) {
        // Runs after super, so levels, shapes and owner references exist as soon as this
        // constructor returns.
        super(engine, owner, agentList);
        initLevelsAndLinks();
    }

    @Override
    @MireMexInternalCodegenAPI
    public void onOwnerChanged_xjal() {
        super.onOwnerChanged_xjal();
        // pedSettings and pedLevel_xjal depend on the current owner, so they are recomputed here.
        linkToOwner();
    }

    @Override
    @MireMexInternalCodegenAPI
    public void instantiateBaseStructure_xjal() {
        super.instantiateBaseStructure_xjal();
        // Same setup as the three-argument constructor, for instances built without it.
        initLevelsAndLinks();
    }

    @MireMexInternalCodegenAPI
    private void initLevelsAndLinks() {
        // Levels and shapes come first, then the owner references.
        initLevels();
        linkToOwner();
    }

    @MireMexInternalCodegenAPI
    private void linkToOwner() {
        // Both fields become null when the owner is not a PedLevel_xjal.
        pedSettings = get_PedSettings();
        pedLevel_xjal = get_PedLevel_xjal();
    }

    /**
     * Builds nothing itself. flowStatistics stays null, and levels and shapes wait for
     * instantiateBaseStructure_xjal.
     */
    public PedFlowStatisticsDescriptor_xjal() {
    }

    public PedFlowStatisticsDescriptor_xjal(PedFlowStatistics flowStatistics) {
        markParametersAreSet();
        // Assigned directly, so no change hooks run.
        this.flowStatistics = flowStatistics;
    }

    @Override
    @MireMexInternalCodegenAPI
    public void doCreate() {
        super.doCreate();
        // Creates counter and direction before anything later in creation reads them.
        // setupPlainVariables_xjal creates them again.
        initCounters();
        initCustomShapes();
        addLevelElements();
        // Elements are added before level1 is initialised.
        level1.initialize();
        // The presentation group is initialised with level1 as its only level.
        presentation.initialize_xjal( false, false, level1 
        );
        // All shapes except the four labels, 18 in all, go to the icon group. They are passed
        // together with the model element descriptors read from the element property for this
        // class's icon.
        icon.initialize_xjal( ( ModelElementDescriptor[] ) getElementProperty( "com.miremex.libraries.pedestrian.PedFlowStatisticsDescriptor_xjal.icon", "modelElementDescriptors" ), false, true, polyline2, rectangle, rectangle1, rectangle2, rectangle3, polyLine31, polyLine30, polyLine28, polyLine27, oval10, polyLine29, polyLine32, polyLine33, polyLine34, polyLine35, oval11, polyLine36, polyline ); 
        icon.setIconOffsets( -10.0, -10.0 ); 
        // Initial conditions are set after the shapes and counters exist.
        setupInitialConditions_xjal( PedFlowStatisticsDescriptor_xjal.class ); 
        finishCreate();
    }

    @Override
    @MireMexInternalCodegenAPI
    public void setupExt_xjal(AgentExtension ext) {
        // Applies only when the extension is both ExtAgentWithSpatialMetrics and ExtWithSpaceType,
        // and the agent's current spatial-metrics extension is not a space type. The speed of 1.0
        // / 60.0 metres per second equals one metre per minute.
        if ( ext instanceof ExtAgentWithSpatialMetrics && ext instanceof ExtWithSpaceType && !(tryExt(ExtAgentWithSpatialMetrics.class) instanceof ExtWithSpaceType) )
            (( ExtAgentWithSpatialMetrics )ext).setSpeed( 1.0 / 60.0, MPS ); 
    }

    @Override
    @MireMexInternalCodegenAPI
    public void doStart() {
        super.doStart();
        // Starting here makes the first tick fire at time zero, per getFirstOccurrenceTime, and
        // close the first interval then.
        tickEvent.start();
    }

    @Override
    @MireMexInternalCodegenAPI
    public void setupPlainVariables_xjal() {
        super.setupPlainVariables_xjal();
        initCounters();
    }

    /**
     * Runs from both doCreate and setupPlainVariables_xjal, which replaces the counter, the total
     * and the direction object each time.
     */
    @MireMexInternalCodegenAPI
    private void initCounters() {
        counter = new FlowCounter();
        pedCount = 0;
        // Fresh vector that computeDirection fills in place. Replacing it after loadSettings would
        // discard the computed normal.
        direction = new Vector2D();
    }

    /**
     * Returns null when the owner is not a PedLevel_xjal.
     */
    public PedLevel_xjal get_PedLevel_xjal() {
        Agent owner;

        owner = getOwner();
        // A null owner fails instanceof, so it also yields null.
        if( owner instanceof PedLevel_xjal )
            return (PedLevel_xjal) owner;
        return null;
    }

    /**
     * Returns null when there is no owning level or the level has no settings.
     */
    public PedSettings get_PedSettings() {
        PedLevel_xjal level;

        // Settings are reached only through the owning level.
        level = get_PedLevel_xjal();
        if( level != null )
        {
            PedSettings settings = level.get_PedSettings();
            if( settings != null )
                return settings;
        }
        return null;
    }

    @Override
    public AgentList<? extends PedFlowStatisticsDescriptor_xjal> getPopulation() {
        // Narrows the superclass population with an unchecked cast.
        return (AgentList<? extends PedFlowStatisticsDescriptor_xjal>) super.getPopulation();
    }

    @Override
    public List<? extends PedFlowStatisticsDescriptor_xjal> agentsInRange(double radius) {
        // Same unchecked narrowing of the superclass result.
        return (List<? extends PedFlowStatisticsDescriptor_xjal>) super.agentsInRange(radius);
    }

    /**
     * Holds a reference to the enclosing descriptor. Being a non-static inner class, serializing
     * it also serializes that descriptor.
     */
    private class CounterListener implements FlowCounterListener, Serializable
    {
        /**
         * A fixed serialVersionUID keeps the serialized form compatible across recompiles of this
         * class.
         */
        private static final long serialVersionUID = 1L;

        @Override
        public void onUpdate()
        {
            // Each settings update triggers one full scan of the watched cells.
            PedFlowStatisticsDescriptor_xjal.this.updateCrossings();
        }
    }

    /**
     * Moving-window counter fed by the 10-second tickEvent. history holds at most maxSamples (30)
     * interval counts, which is five minutes, and windowSum always equals the sum of history.
     */
    private static class FlowCounter implements Serializable
    {
        private static final long serialVersionUID = 1L;

        /**
         * Interval counts, oldest first. endInterval appends at the end and removes from the
         * front.
         */
        private LinkedList<Integer> history = new LinkedList<>();
        /**
         * Crossings in the interval still open.
         */
        private int currentCount;
        private int maxSamples;
        private int windowSum;
        /**
         * Last value from updateRate, unchanged between ticks.
         */
        private double rate;

        private FlowCounter()
        {
            reset();
        }

        private void increment()
        {
            currentCount++;
        }

        private void endInterval()
        {
            // Zero counts are stored too, so quiet intervals still take a slot and push older
            // counts out.
            history.add(currentCount);
            windowSum += currentCount;
            // History grows by one per call, so at most one entry needs removing.
            if (history.size() > maxSamples)
            {
                // Dropping the oldest sample keeps the window at 30 intervals. For example, with
                // 30 entries summing to 40, a new count of 3 and an oldest entry of 1, windowSum
                // becomes 42.
                windowSum -= history.removeFirst();
            }
            currentCount = 0;
            updateRate();
        }

        private void updateRate()
        {
            // Scales the five-minute sum to an hourly figure: 42 * 60 / 5 = 504. The arithmetic is
            // integer and always exact because 60 is a multiple of 5. Until 30 intervals exist the
            // sum covers less than five minutes but is scaled the same way.
            rate = windowSum * 60 / 5;
        }

        private double getRate()
        {
            return rate;
        }

        /**
         * Also used by the constructor, so this is the only place where the window length of 30 is
         * set.
         */
        protected void reset()
        {
            // maxSamples is assigned here rather than at its declaration, so reset restores it as
            // well.
            currentCount = 0;
            history.clear();
            maxSamples = 30;
            windowSum = 0;
            rate = 0;
        }
    }

    @Override
    @MireMexInternalCodegenAPI
    public boolean isLoggingToDB(LoggingType logtype) {
        // No logging type is written to the database for this agent.
        return false;
            
    }

    @Override
    @MireMexInternalCodegenAPI
    public boolean isLoggingToDB(EventOriginator originator) {
        // tickEvent occurrences are never logged.
        if(originator == tickEvent )
            return false;
        return super.isLoggingToDB(originator);
    }

    @Override
    @MireMexInternalCodegenAPI
    public void onDestroy() {
        // Stops tickEvent before the superclass teardown.
        tickEvent.onDestroy();
        super.onDestroy();
    }
}
