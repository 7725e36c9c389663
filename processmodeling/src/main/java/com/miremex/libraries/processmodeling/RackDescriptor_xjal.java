/*
 * Tracks what a pallet rack holds, cell by cell, and draws a small count/capacity icon for it.
 * onStartup reads the rack's rows, positions, levels and depth, then allocates one of two stores:
 * a 3-D grid of single cells, or a 4-D grid when each cell has more than one deep slot. The other
 * store stays null, and every cell method branches on which one exists. put, removeFromCell,
 * reserve and release edit the chosen store, keep the reservation counter and the
 * agent-to-location map in step, move or hide the agent, record utilization and fire the
 * onPut/onRemove/onReserve/onRelease hooks. The palletRack parameter must be set before startup;
 * any later change through the setter reports an error.
 */
package com.miremex.libraries.processmodeling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentExtension;
import com.miremex.engine.AgentList;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.Engine;
import com.miremex.engine.ExtAgentWithSpatialMetrics;
import com.miremex.engine.ExtWithSpaceType;
import com.miremex.engine.Position;
import com.miremex.engine.analysis.StatisticsContinuous;
import com.miremex.engine.database.LoggingType;
import com.miremex.engine.elements.IElementDescriptor;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.LevelElement;
import com.miremex.engine.markup.Network;
import com.miremex.engine.markup.PalletRack;
import com.miremex.engine.markup.PalletRackAccess;
import com.miremex.engine.markup.PalletRackApproachDirection;
import com.miremex.engine.markup.PalletRackLocation;
import com.miremex.engine.presentation.ModelElementDescriptor;
import com.miremex.engine.presentation.ShapeLine;
import com.miremex.engine.presentation.ShapeModelElementsGroup;
import com.miremex.engine.presentation.ShapeRectangle;
import com.miremex.engine.presentation.ShapeRoundedRectangle;
import com.miremex.engine.presentation.ShapeText;
import com.miremex.engine.presentation.ShapeTopLevelPresentationGroup;
import com.miremex.engine.presentation.UtilitiesColor;

import java.awt.Font;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Describes contents and visual representation of a PalletRack element on the canvas.
 */
@SuppressWarnings("deprecation")
public class RackDescriptor_xjal<T extends Agent> extends DEBlock implements PalletRackAccess {
//--------------------
//Parameters
//--------------------
    public PalletRack palletRack;

    @MireMexInternalCodegenAPI
    public PalletRack _palletRack_DefaultValue_xjal() {
    	// With no rack by default, a RackDescriptor created without the PalletRack constructor or
    	// setParameter has nothing to work on. onStartup reports an error in that case.
    	return null;
    }

    public void set_palletRack(PalletRack param) {
        // Comparison is by reference. Assigning the same rack again returns early and reports
        // nothing.
        if(param == this.palletRack) {
            return;
        }
        // The previous value is kept only to pass to onPalletRackChanged. That method reports an
        // error on any real change.
        PalletRack oldValue = this.palletRack;
        this.palletRack = param;
        onPalletRackChanged(oldValue);
        onChange();
    }

    protected void refreshPalletRack() {
        // Passes the current rack as the "old" value, so this path also reaches the error in
        // onPalletRackChanged.
        onPalletRackChanged(this.palletRack);
    }

    /**
     * Changing the pallet rack at runtime is not supported: reports an error.
     */
    @MireMexInternalCodegenAPI
    protected void onPalletRackChanged(final PalletRack oldValue) {
        // Called from both set_palletRack and refreshPalletRack. Either way, the rack stays fixed
        // once assigned.
        error(Messages.get(Messages.PARAMETER_CANNOT_BE_CHANGED, "palletRack"));
    }
//--------------------
//Events
//--------------------


    /**
     * Called when a entity is put to the cell.
     */
    public void onPut(T entity, int cellPosition, int overallPosition, int vertical) {
    }


    /**
     * Called when a entity is removed from the cell.
     */
    public void onRemove(T entity, int cellPosition, int overallPosition, int vertical) {
    }

    public void onReserve(int cellPosition, int overallPosition, int verticalPosition) {
    }

    public void onRelease(int cellPosition, int overallPosition, int verticalPosition) {
    }



//-------------------------
//Access to parameters and their metadata via generic interface (PLE)
//-------------------------
    @Override
    public void setParametersToDefaultValues() {
        super.setParametersToDefaultValues();
        // Resets the parameter directly rather than through set_palletRack, so no change error is
        // raised here.
        palletRack = _palletRack_DefaultValue_xjal();
    }

    @Override
    public boolean setParameter(String name, final Object value, final boolean revalidate) {
        // Switching on the hash code gives a fast first match. The equals check then rules out
        // other names that share the same hash.
        switch (name.hashCode()) {
            case -451783017: //palletRack
                if (!name.equals("palletRack"))
                    break;
                // With revalidate, the call goes through set_palletRack. A different rack then
                // triggers the change error. Without it, the field is overwritten silently.
                if (revalidate)
                    set_palletRack((com.miremex.engine.markup.PalletRack) value);
                else
                    this.palletRack = (com.miremex.engine.markup.PalletRack) value;
                return true;
        }
        // Names not handled here fall through to the parent block's parameters.
        return super.setParameter(name,value,revalidate);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getParameter(String name) {
        switch (name.hashCode()) {
            case -451783017: //palletRack
                if (!name.equals("palletRack"))
                    break;
                return (T) palletRack;
        }
        // Unknown names are resolved by the superclass, which allows generic access to inherited
        // parameters.
        return super.<T>getParameter(name);
    }

    @MireMexInternalCodegenAPI
    private static String[] parameterNamesCache;

    @Override
    public String[] getParameterNames() {
        if (parameterNamesCache == null) {
            // Copies the parent's names into a growable list before appending this class's own
            // parameter, so the parent array is never altered.
            List<? super String> ls = new ArrayList<>( Arrays.asList(super.getParameterNames()) );
            ls.add("palletRack");
            parameterNamesCache = ls.toArray( new String[ls.size()] );
        }
        return parameterNamesCache;
    }
// descriptors of custom element parameters

    @MireMexInternalCodegenAPI
    private static Map<String, IElementDescriptor> elementDescriptors = createElementDescriptors(RackDescriptor_xjal.class);


    @MireMexInternalCodegenAPI
    public Map<String, IElementDescriptor> getElementDesciptors() {  // returns Map from parameter_name to parameter descriptor
        // Returns the same static map for all instances. It is built once from this class by
        // createElementDescriptors.
        return elementDescriptors;
    }

//--------------------
//Public methods
//--------------------

    private Agent[][][]/*${x,y,z}*/ cells; // Contains an entity at (x,y,z), reservedMarker if the cell is reserved, or null if empty.
    /**
     * Incremented by reserve and decremented by release. It also drops when put fills a reserved
     * slot. hasSpace and the count label depend on it matching the number of reservedMarker
     * entries in the store.
     */
    private int reservedCount; // Number of reserved cells.

    /**
     * Stays null unless setRackSystem attaches a system. While null, the default draw mode applies
     * and statistics are collected.
     */
    private RackSystem rackSystem;

    private Network network;
    int numRows; // number of rows
    int numPositions; // number of positions
    int numLevels; // number of levels
    /**
     * Copied from the rack at startup.
     */
    private double levelHeight;

    //Deep racks
    int numDeepPositions; // number of deep positions
    /**
     * Indexed [row][position][level][deep]. Slot 0 is the front, and slot numDeepPositions-1 is
     * the back. Non-null only when the rack has more than one deep position; otherwise cells is
     * used.
     */
    private Agent[][][][] deepCells; // Contains agents in deep racks

    /**
     * Marker stored in a cell that is reserved.
     */
    private final Agent reservedMarker = new Agent();

    /**
     * No statecharts are declared in this block.
     */
    @MireMexInternalCodegenAPI
    protected static final int STATECHART_COUNT = 0;

    /**
     * Receives a size/capacity ratio on every put and remove, and once at startup. setRackSystem
     * replaces it or sets it to null when statistics collection is switched.
     */
    public StatisticsContinuous statsUtilization = new StatisticsContinuous();

    /**
     * All three label fonts share this 8-point SansSerif instance.
     */
    @MireMexInternalCodegenAPI
    protected static final Font defaultFont = new Font("SansSerif", 0, 8);
    @MireMexInternalCodegenAPI
    protected static final Font slashFont = defaultFont;
    @MireMexInternalCodegenAPI
    protected static final Font valueFont = defaultFont;


    /**
     * Returns entity located at the specified cell (row, position, level).
     * Returns null if the cell is empty/reserved.
     */
    public T get(int row, int position, int level, int deepPosition) {
        // For one-deep racks, deepPosition is ignored.
        final Agent res;
        if (cells != null) {
        	res = cells[row][position][level];
        } else {
        	final Agent[] deep = deepCells[row][position][level];
        	// A negative deepPosition selects the back-most non-null slot. That slot may hold a
        	// marker, which is then returned as null.
        	if (deepPosition < 0) {
        		// take the last occupied deep position
        		for (deepPosition = deep.length - 1; deepPosition >= 0 && deep[deepPosition] == null; deepPosition--) ;
        	}
	        // If every slot is null, the scan leaves deepPosition at -1 and the result is null.
	        res = deepPosition < 0 ? null : deep[deepPosition];
        }
        // Comparison is by identity with this instance's marker, so a reserved slot reads as null,
        // the same as an empty one.
        return res == reservedMarker ? null : (T) res;
    }

    /**
     * Puts given entity into specified cell.
     */
    @Override
    public void put(int row, int position, int level, boolean inFront, Agent agent) {
        // Stays 0 for one-deep cells. It is passed to drawing and the colour map as the deep
        // index.
        int depth = 0; // deep index the agent is put at
        if (cells != null) {
            final Agent currentAgent = cells[row][position][level];
            // Filling a reserved single cell consumes the reservation. Filling an occupied cell
            // reports an error before overwriting.
            if (currentAgent == reservedMarker) {
                reservedCount--;
            } else if (currentAgent != null) {
                error(Messages.get(Messages.CELL_NOT_FREE, row, position, level));
            }
            cells[row][position][level] = agent;
        } else {
        	// The backward scan walks the trailing run of empty slots. It stops at the back-most
        	// reserved slot, which it frees and takes over, or at the first real agent. Example
        	// with four slots [A, R, null, null]: newPos goes 3, then 2, then stops at 1. The
        	// marker there is cleared and reservedCount drops by one.
        	final Agent[] deep = deepCells[row][position][level];
        	int newPos = -1;
        	int i;
        	for (i = numDeepPositions-1; i >= 0; i--) {
        		final Agent b = deep[i];
        		if (b == null) {
        			newPos = i;
        		} else if (b == reservedMarker) {
        			newPos = i;
        			reservedCount--;
        			deep[i] = null;
        			break;
        		} else {
        			break;
        		}
        	}
        	// -1 means the back slot already holds an agent, so no slot is free.
        	if (newPos == -1) {
        		error(Messages.get(Messages.CELL_NOT_FREE, row, position, level));
        	}

        	// Without inFront, the agent slides forward past any reservation markers directly in
        	// front of it, and each marker is moved one slot back. Example [R, R, null, null]:
        	// slot 1 is taken, then the marker in slot 0 moves to slot 1, and the agent lands in
        	// slot 0.
        	if (inFront == false) {
        		for (i = newPos-1; i >= 0; i--) {
        			final Agent b = deep[i];
        			if (b == reservedMarker) {
        				deep[i+1] = deep[i];
        				newPos--;
        			} else {
        				break;
        			}
        		}
        		depth = newPos;
        	} else {
        		// In front insertion, slots 0..newPos-1 move back by one and the new agent goes
        		// into slot 0. Example [A, null, null] becomes [agent, A, null]. Agents already
        		// drawn are re-placed from slot 1 onward to match.
        		System.arraycopy(deep, 0, deep, 1, newPos);
        		if (isDrawing()) repositionAgentsInCell(row, position, level, 1);
        	}
        	deep[depth] = agent;
        }

        // The map records only row, position and level, not the deep slot. remove and
        // getApproachDirection find the slot again by scanning.
        locations.put(agent, new PalletRackLocation(row, position, level));

        EntityPortState state = agent.ext(Utils.ENTITY_CLASS);
        //DRAW
        if (isDrawing()) {
	        // In drawing modes, the agent is moved into the cell. In indication-only mode, it is
	        // hidden and the rack's colour map marks the slot as occupied.
	        placeAgentInCell(agent, row, position, level, depth);
        } else {
            state.setVisible(false);
            palletRack.updateColorMap(row, position, level, depth, true);
        }

        // Statistics are updated before the user hook, so onPut sees the new utilization.
        updateUtilizationStats();
        onPut((T) agent, row, position, level);
    }

    /**
     * Removes the entity from the specified cell.
     */
    public T removeFromCell(int row, int position, int level, boolean inFront) {
        // As in put, this stays 0 for one-deep cells and for front removal.
        int depth = 0; // deep index the agent is removed from
        final Agent agent;
        if (cells != null) {
            agent = cells[row][position][level];
            // An empty or reserved single cell gives an error whose text tells the two cases
            // apart.
            if (agent == null || agent == reservedMarker) {
                error(Messages.get(Messages.CANNOT_REMOVE_FROM_CELL, row, position, level, agent == reservedMarker ? "empty and reserved" : "empty"));
            }
            cells[row][position][level] = null;
        } else {
        	final Agent[] deep = deepCells[row][position][level];
        	int i,j;
        	// Back removal takes the back-most real agent, skipping null and reserved slots.
        	// Example [A, B, R]: j stops at 1, so B is removed.
        	if (inFront == false) {
	        	i = -1;
	            for (j=numDeepPositions-1; j>=0; j--) {
	        		final Agent b = deep[j];
	        		if (b != null && b != reservedMarker) {
	        			i = depth = j;
	        			break;
	        		}
	        	}
        	} else {
        		// Front removal only succeeds if slot 0 holds a real agent.
        		if (deep[0] != null && deep[0] != reservedMarker) {
        			depth = 0;
        			i = 0;
        		} else {
        			i = -1;
        		}
        	}
        	if (i == -1) {
        		throw error(Messages.get(Messages.CANNOT_REMOVE_FROM_CELL, row, position, level, "empty/reserved"));
        	}
        	agent = deep[i];
        	// Everything behind the removed slot, markers included, moves forward one place, and
        	// the back slot is cleared. Example [A, B, R] after removing slot 1 becomes [A, R,
        	// null].
        	System.arraycopy(deep, i+1, deep, i, numDeepPositions-i-1);
        	deep[numDeepPositions-1] = null;
       }

        locations.remove(agent);

        EntityPortState state = agent.ext(Utils.ENTITY_CLASS);
        // The agent's transportation speed and acceleration are reset to zero, keeping its current
        // units.
        state.setTransportation(0, 0, 0, state.getSpeedUnit(), state.getAccelerationUnit()); //reset transportation properties

        // Reverses the indication-only handling in put: the agent becomes visible again and the
        // colour map slot is cleared.
        if(!isDrawing()) {
            state.setVisible(true);
            palletRack.updateColorMap(row, position, level, depth, false);
        }

        updateUtilizationStats();
        onRemove((T)agent, row, position, level);
        // Returns the removed agent after the onRemove hook has run.
        return (T) agent;
    }

    /**
     * Reserves the specified cell.
     */
    @Override
    public void reserve(int row, int position, int level, boolean inFront) {
        // A single cell can only be reserved when it is completely empty.
        if (cells != null) {
            final Agent currentAgent = cells[row][position][level];
            if (currentAgent != null) {
                error(Messages.get(Messages.CANNOT_RESERVE_CELL, row, position, level, currentAgent == reservedMarker ? "already reserved" : "occupied"));
            }
            cells[row][position][level] = reservedMarker;
        } else {
        	Agent[] deep = deepCells[row][position][level];
        	// A deep cell is full when its back slot is non-null. The inFront flag only changes
        	// which slot the error message describes.
        	Agent a = deep[numDeepPositions-1];
        	if (a != null) {
        		if (inFront) a = deep[0];
        		error(Messages.get(Messages.CANNOT_RESERVE_CELL, row, position, level, a == reservedMarker ? "already reserved" : "occupied"));
        	}
        	// The marker goes into the front-most empty slot. Example [A, null, null] becomes [A,
        	// R, null].
        	for (int i=0; i < numDeepPositions; i++) {
        		if (deep[i] == null) {
        			deep[i] = reservedMarker;
        			break;
        		}
        	}
        }
        // The hook runs before reservedCount is incremented, so onReserve still sees the old count
        // through reserved().
        onReserve(row, position, level);
        reservedCount++;
    }

    /**
     * Returns number of reserved cells at the back of the deep cell with given coords.
     */
    public int nReserved(int row, int position, int level) {
        // A single cell counts at most one reservation.
        if (cells != null) {
        	return cells[row][position][level] == reservedMarker ? 1 : 0;
        } else {
        	int count = 0;
            final Agent[] deep = deepCells[row][position][level];
            // Counting starts at the back. Empty slots are skipped, and counting stops at the
            // first real agent. Example [A, R, R] gives 2, and [R, A, null] gives 0.
            for (int i=numDeepPositions-1; i >= 0; i--) {
            	final Agent a = deep[i];
            	if (a == reservedMarker) {
            		count++;
            	} else if (a != null) {
            		break;
            	}
            }
        	return count;
        }
    }

    /**
     * Searches for a first free cell.
     * @param bLeft whether to search starting from the first position
     */
    @Override
    public PalletRackLocation getFreeCell(boolean bLeft) {
        // The scan is position-major. Within each position it checks every row and level before
        // moving on. bLeft only sets whether positions run from first to last or from last to
        // first.
        if(bLeft) {
            for(int iCol=0; iCol < numPositions; iCol++) {
                for(int iRow=0; iRow < numRows; iRow++) {
                    for(int iLvl=0; iLvl < numLevels; iLvl++) {
                        if(isFree(iRow, iCol, iLvl))
                            return new PalletRackLocation(iRow, iCol, iLvl);
                    }
                }
            }
        } else {
            for(int iCol=numPositions-1; iCol >= 0; iCol--) {
                for(int iRow=0; iRow < numRows; iRow++) {
                    for(int iLvl=0; iLvl < numLevels; iLvl++) {
                        if(isFree(iRow, iCol, iLvl))
                            return new PalletRackLocation(iRow, iCol, iLvl);
                    }
                }
            }
        }
        // null means no cell passes isFree.
        return null;
    }

    public int size() {
        // Counts stored agents only, not reservations.
        return locations.size();
    }

    /**
     * Capacity comes from the rack markup, not from the allocated arrays.
     */
    public int capacity() {
        return palletRack.capacity();
    }

    public void release(int row, int position, int level, boolean inFront) {
        if (cells != null) {
        	final Agent currentAgent = cells[row][position][level];
        	// Releasing a cell that is empty or holds an agent reports an error, with a reason
        	// that tells the two cases apart.
        	if (currentAgent != reservedMarker) {
        		error(Messages.get(Messages.CANNOT_RELEASE_CELL, row, position, level, currentAgent == null ? "not reserved" : "occupied"));
        	}
        	cells[row][position][level] = null;
        } else {
        	final Agent[] deep = deepCells[row][position][level];
        	int i;
        	if (inFront == false) {
	        	// Back release targets the last non-null slot of the leading run from the front.
	        	// Example [A, R, null]: the scan stops at 2 and steps back to 1, so that marker is
	        	// released. An empty cell clamps to slot 0, which then fails the marker check.
	        	for (i=0; i < numDeepPositions && deep[i] != null; i++) ;
	        	i--;
	        	if (i<0) i = 0;
        	} else {
        		i = 0;
        	}
        	final Agent a = deep[i];
        	if (a != reservedMarker) {
        		error(Messages.get(Messages.CANNOT_RELEASE_CELL, row, position, level, a == null ? "not reserved" : "occupied"));
        	}
        	deep[i] = null;
        }
        // As in reserve, the hook runs before the counter changes.
        onRelease(row, position, level);
        reservedCount--;
    }

    /**
     * Returns number of reserved cells.
     */
    public int reserved() {
        return reservedCount;
    }

    //--------------------
    // RackDescriptor-specific methods
    //--------------------

    /**
     * Returns whether the given agent is stored in the rack.
     */
    public boolean contains(Agent agent) {
        // Map lookup, so the cost does not depend on rack size.
        return locations.containsKey(agent);
    }

    /**
     * Returns location of the given entity.
     */
    @Override
    public PalletRackLocation getCellOf(Agent agent) {
        PalletRackLocation loc = locations.get(agent);
        if (loc == null) {
            return null;
        }
        // Returns a new PalletRackLocation built from the stored one rather than the map entry
        // itself. An unknown agent gives null.
        return new PalletRackLocation(loc);
    }


    /**
     * Checks whether there is free space in rack.
     */
    public boolean hasSpace() {
        // Reservations count against capacity. Example: with capacity 10, 7 stored and 3 reserved,
        // 10 < 10 fails, so the method returns false.
        if ( size() + reserved() < capacity() ) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public T remove(Agent agent) {
        // An agent not stored here returns null, with no error.
        PalletRackLocation location = locations.get(agent);
        if (location == null) {
            return null;
        }
        if (cells != null) {
            // one-deep rack
            return removeFromCell(location, true);
        } else {
            Agent[] deep = deepCells[location.row][location.position][location.level];
        	// An agent in slot 0 can always be taken from the front.
        	if (deep[0] == agent) {
        		// agent is in the front
        		return removeFromCell(location, true);
            } else if (palletRack.getType().numberOfAisles() == 2) {
            	// agent cannot be removed from the front, but can be taken from the back
	        	for (int i=numDeepPositions-1; i >= 0; i--) {
	        		if (deep[i] == agent) {
			        	return removeFromCell(location, false);
	        		} else if (deep[i] != null && deep[i] != reservedMarker) {
	        			break;
	        		}
	        	}
            }
        }
        // Reached when the agent is blocked from both reachable sides, for example [A, agent, B]
        // in a two-aisle rack, or any non-front slot in a one-aisle rack.
        throw errorInModel("Couldn't retrieve agent %s from rack %s:%nthere are entities in front of it", agent, palletRack.getName());
    }

    /**
     * Returns entity located at random rack position.
     * Returns null if no entities are in the rack.
     */
    public T randomAgent() {
        if (size() == 0) return null;
        // The index comes from uniform_discr over 0..size()-1 and is resolved through getByIndex,
        // which walks insertion order.
        return getByIndex(uniform_discr(size()-1));
    }

    @Override
    public String toString() {
        String ret = getFullName() + ": RackDescriptor\n";
        // Each label is followed by its value on its own line. The utilization line appears only
        // while statistics are collected.
        ret += Messages.get(Messages.ROWS_LABEL) + numRows+"\n";
        ret += Messages.get(Messages.POSITIONS_LABEL) + numPositions+"\n";
        ret += Messages.get(Messages.LEVELS_LABEL) + numLevels+"\n";
        ret += Messages.get(Messages.CAPACITY_LABEL) + capacity()+"\n";
        if (hasStatsCollector()) {
           	ret += Messages.get(Messages.UTILIZATION_LABEL)+format(statsUtilization.mean())+"\n";
        }
        ret += Messages.get(Messages.RESERVED_LABEL) + reserved()+"\n";
        ret += Messages.get(Messages.SIZE_LABEL) + size()+Messages.get(Messages.CONTENTS_SUFFIX);
        if (size() > 0) {
            int i = 0;
            // At most 100 agents are listed, in insertion order. An ellipsis marks any beyond
            // that.
            for (Agent agentPeek : locations.keySet()) {
                ret += "  "+agentPeek+"\n";
                if(++i >= 100) break;
            }
            if( size() > 100 ) ret += "  ...";
        }
        return ret;
    }

    /**
     * Resets statistics.
     */
    public void resetStats() {
        // The null check covers the state where setRackSystem has switched statistics off.
        if (statsUtilization != null) statsUtilization.reset();
    }

    /**
     * Map of agents stored in the rack and their location information.
     * The map is never null.
     */
    private LinkedHashMap<Agent, PalletRackLocation> locations = new LinkedHashMap<>();

    @Override
    void updateUtilizationStats() {
        if (statsUtilization != null) {
        	final double cap = capacity();
            // A capacity of zero records 0 instead of dividing by zero. Example: 5 stored with
            // capacity 20 records 0.25 at the current model time.
            double v = (cap == 0) ? 0 : size() / cap;
            statsUtilization.add(v, time());
        }
    }

    /**
     * Returns entity located at indicated position in order of entities insertion.
     * Returns null if the index is out of bounds.
     */
    public T getByIndex(int index) {
        // The walk is linear in the number of stored agents. A negative index never matches a
        // counter that starts at 0, so it also returns null.
        if (index >= size()) return null;
        int i = 0;
        for (Agent agent : locations.keySet()) {
            if (i == index) {
                return (T) agent;
            }
            i++;
        }
        return null;
    }

    /**
     * Whether the cell is free.
     */
    public boolean isFree(int row, int position, int level) {
        if(cells != null) {
            if (cells[row][position][level] == null) {
                return true;
            } else {
                return false;
            }
        } else {
            // A deep cell counts as free while its back slot is null, meaning at least one slot
            // remains for put or reserve.
            if (deepCells[row][position][level][/*Back*/numDeepPositions - 1] == null) {
                return true;
            } else {
                return false;
            }
        }
    }

    @Override
    public Position getPositionInAisle(int row, int position, boolean dockAtRack, Position reuse) {
        // Aisle geometry comes straight from the rack markup and does not depend on occupancy.
        return palletRack.getPositionInAisle(row, position, dockAtRack, reuse);
    }

    private RackSystem.DrawMode getDrawMode() {
        // Without a rack system, the default draw mode applies, and that mode counts as drawing in
        // isDrawing.
        return rackSystem != null ? rackSystem.drawMode : RackSystem.DRAW_DEFAULT;
    }

    void setRackSystem(RackSystem rs) {
        if (rs == rackSystem) return;
        // A rack may belong to only one system at a time. Passing null detaches it without an
        // error.
        if (rackSystem != null && rs != null) {
            this.error("Trying to add pallet rack %s to two rack systems: %s and %s", palletRack.getName(), rackSystem.getFullName(), rs.getFullName());
        }
        boolean hadStats = hasStatsCollector();
        rackSystem = rs;
        // The statistics object is created or dropped only when collection actually flips. Any
        // existing history is therefore kept when the setting stays the same.
        if (hasStatsCollector() != hadStats) {
            statsUtilization = hasStatsCollector() ? new StatisticsContinuous() : null;
        }
    }

    private boolean hasStatsCollector() {
        // Statistics are collected by default when no rack system is attached.
        return rackSystem != null ? rackSystem.isStatisticsCollected() : true;
    }

    public T removeFromCell(PalletRackLocation location, boolean inFront) {
        return removeFromCell(location.row, location.position, location.level, inFront);
    }

    private boolean hasDeepPositions() {
        // A depth of exactly 1 uses the single-cell grid.
        return numDeepPositions > 1;
    }

    public Position getPositionAtCell(int row, int position, int level, int deepPosition, double inPositionOffset, double inPositionDepth, boolean dockAtRack, Position reuse) {
        return palletRack.getPositionAtCell(row, position, level, deepPosition, inPositionOffset, inPositionDepth, dockAtRack, reuse);
    }

    public int nFree(int row, int position, int level) {
        if (cells != null) {
            return cells[row][position][level] == null ? 1 : 0;
        } else {
            // Counts from the front-most empty slot to the back. Example with four slots [A, R,
            // null, null] gives 4 - 2 = 2. A cell whose slots are all non-null gives 0.
            Agent[] deep = deepCells[row][position][level];
            for (int i = 0; i < numDeepPositions; i++) {
                if (deep[i] == null) {
                    return numDeepPositions - i;
                }
            }
        }
        return 0;
    }

    /**
     * Position buffer used in drawing to reduce number of allocations.
     */
    private com.miremex.engine.Position positionBuffer;

    /**
     * Re-places entities in the given cell starting from the given deep position.
     */
    private void repositionAgentsInCell(final int row, final int position, final int level, int deepPos) {
        // Stops at the first empty or reserved slot, since put and removeFromCell keep real agents
        // packed from the front with markers behind them.
        final Agent[] deep = deepCells[row][position][level];
        for (int i=deepPos; i < numDeepPositions && deep[i] != null && deep[i] != reservedMarker; i++) {
            placeAgentInCell(deep[i], row, position, level, i);
        }
    }

    /**
     * Places an entity in the cell when drawing.
     */
    private void placeAgentInCell(final Agent agent, final int row, final int position, final int level, int deepPosition) {
        // Offsets and depth within the cell depend on the draw mode, the rack and the deep slot.
        // This places stacked agents one behind another.
        RackSystem.DrawMode drawMode = getDrawMode();
        if (!isDrawing()) {
            error("INTERNAL ERROR! Unsupported draw mode.");
        }
        Position pos = getPositionAtCell(row, position, level, deepPosition, drawMode.getInCellOffset(palletRack),
                drawMode.getInCellDepth(palletRack, row, deepPosition), true, positionBuffer);
        // The agent is moved to the position at once rather than travelling there.
        Utils.jumpToPosition(agent, pos);
    }

    @Override
    public Position getPositionAtCellEntry(int row, int position, int level, boolean dockAtRack, Position reuse) {
        return palletRack.getPositionAtCellEntry(row, position, level, dockAtRack, reuse);
    }

    @Override
    public PalletRackApproachDirection getApproachDirection(Agent agent, int position) {
        // An agent not stored here gives null.
        PalletRackLocation location = locations.get(agent);
        if (location == null) {
            return null;
        }
        if (cells != null) {
            // In one-deep racks the direction depends only on how many aisles the rack type has.
            return palletRack.getType().numberOfAisles() == 1 ?
                    PalletRackApproachDirection.APPROACH_FROM_LEFT_AISLE :
                    PalletRackApproachDirection.APPROACH_FROM_BOTH_AISLES;
        } else {
            Agent[] deep = deepCells[location.row][location.position][location.level];
            if (palletRack.getType().numberOfAisles() == 1) {
		        // In a one-aisle deep rack, only the front agent has a direction. It is both
		        // aisles when nothing real stands behind it in slot 1, and the left aisle
		        // otherwise. Deeper agents fall through to null.
		        if (deep[0] == agent) {
		        	if (numDeepPositions == 1 || deep[1] == null || deep[1] == reservedMarker) {
                        return PalletRackApproachDirection.APPROACH_FROM_BOTH_AISLES;
		            } else {
                        return PalletRackApproachDirection.APPROACH_FROM_LEFT_AISLE;
		            }
	            }
            } else {
            	// In a two-aisle rack, only the back-most real agent has a direction: both aisles
            	// if it is also in slot 0, otherwise the right aisle.
            	for (int i=numDeepPositions-1; i >= 0; i--) {
            		if (deep[i] != null && deep[i] != reservedMarker) {
            			if (deep[i] == agent) {
            				return i == 0 ?
                                    PalletRackApproachDirection.APPROACH_FROM_BOTH_AISLES :
                                    PalletRackApproachDirection.APPROACH_FROM_RIGHT_AISLE;
            			}
            			break;
            		}
            	}
            }
        }
        return null;
    }

    public void onCreate() {
        // Registers this descriptor with the registry returned by getDescriptorRegistry when the
        // agent is created.
        getDescriptorRegistry().register(this);
    }


    private boolean isDrawing() {
        // Only the indication-only mode hides stored agents and uses the rack's colour map
        // instead.
        return getDrawMode() != RackSystem.DrawMode.DRAW_INDICATION_ONLY;
    }

	@MireMexInternalCodegenAPI
    @Override
    public boolean isPublicPresentationDefined() {
        // The block has no public presentation of its own.
        return false;
    }
    @Override
    	@MireMexInternalCodegenAPI
        public boolean isEmbeddedAgentPresentationVisible(Agent a){
    		return super.isEmbeddedAgentPresentationVisible(a);
        }

    /**
     * Adds elements of all given levels to their parents.
     */
    @MireMexInternalCodegenAPI
    private void addLevelElements() {
        // The array passed is empty, so nothing is added to the main level here.
        mainLevel.addAll(new LevelElement[0]);
    }
    //--------------------
    //Internal visual elements
    //--------------------

    protected ShapeLine frameLine;
    protected ShapeRectangle beamLeft;
    protected ShapeRectangle beamMiddle;
    protected ShapeRectangle beamRight;
    protected ShapeRectangle beamTopRight;
    protected ShapeRectangle beamTopMiddle;
    protected ShapeRectangle beamTopLeft;
    protected ShapeText countLabel;
    protected ShapeText separatorLabel;
    protected ShapeText capacityLabel;
    /**
     * Shape with ID 11. onShapeClick consumes its clicks.
     */
    protected ShapeRoundedRectangle clickButton;

    /**
     * Main (physical) level of the model element
     */
    protected /*final*/ Level mainLevel;


    /**
     * Handles clicking on all model shapes of this model element
     * @param  shape  internal ID of the model shape where click event occurred
     */
    @Override
    @MireMexInternalCodegenAPI
    public boolean onShapeClick(final int shape, final int index, final double x, final double y) {
        switch (shape) {
            case SHAPE_ID_11:
                // Returning true marks the click on clickButton as handled, so it is not passed
                // on.
                return true;

            default:
                return super.onShapeClick(shape, index, x, y);
        }
    }

    @MireMexInternalCodegenAPI
    private void updateCountText(ShapeText shape) {
        // Shows stored agents and, when reservations exist, their count in brackets. Example: 7
        // stored and 2 reserved shows "7 [2]". With no reservations only 7 is shown.
        final java.awt.Color fontColor = UtilitiesColor.green;        final Object shapeValue =   reservedCount > 0 ?
                size() + " [" + reservedCount + "]" :
                size();
        shape.setColor( fontColor);        shape.setText( shapeValue ); 
    }

    @MireMexInternalCodegenAPI
    private void updateSeparatorText(ShapeText shape) {
        final java.awt.Color fontColor = UtilitiesColor.black;        shape.setColor( fontColor); 
    }

    @MireMexInternalCodegenAPI
    private void updateCapacityText(ShapeText shape) {
        // The capacity is read from the rack on each refresh.
        final java.awt.Color fontColor = UtilitiesColor.saddleBrown;        shape.setText( capacity() ); 
        shape.setColor( fontColor); 
    }

    public Level[] getLevels() {
        return levels;
    }

    /**
     * Creates shapes in all defined presentation levels
     */
    @MireMexInternalCodegenAPI
    private void createShapes() {
        // Coordinates are in icon space. doCreate later shifts the group by setIconOffsets.
        frameLine = new ShapeLine(SHAPE_DRAW_2D, true, 54.0, 50.0, 0.0, UtilitiesColor.dodgerBlue, 16.0, 0.0, 0.0, 1.0, 0.0, LINE_STYLE_SOLID);
        beamLeft = new ShapeRectangle(SHAPE_DRAW_2D, true, 54.0, 53.0, 0.0, 0.0, UtilitiesColor.dodgerBlue, UtilitiesColor.lightSteelBlue, 4.0, 4.0, 0.0, 1.0, LINE_STYLE_SOLID);
        beamMiddle = new ShapeRectangle(SHAPE_DRAW_2D, true, 60.0, 53.0, 0.0, 0.0, UtilitiesColor.dodgerBlue, UtilitiesColor.lightSteelBlue, 4.0, 4.0, 0.0, 1.0, LINE_STYLE_SOLID);
        beamRight = new ShapeRectangle(SHAPE_DRAW_2D, true, 66.0, 53.0, 0.0, 0.0, UtilitiesColor.dodgerBlue, UtilitiesColor.white, 4.0, 4.0, 0.0, 1.0, LINE_STYLE_SOLID);
        beamTopRight = new ShapeRectangle(SHAPE_DRAW_2D, true, 66.0, 43.0, 0.0, 0.0, UtilitiesColor.dodgerBlue, UtilitiesColor.lightSteelBlue, 4.0, 4.0, 0.0, 1.0, LINE_STYLE_SOLID);
        beamTopMiddle = new ShapeRectangle(SHAPE_DRAW_2D, true, 60.0, 43.0, 0.0, 0.0, UtilitiesColor.dodgerBlue, UtilitiesColor.white, 4.0, 4.0, 0.0, 1.0, LINE_STYLE_SOLID);
        beamTopLeft = new ShapeRectangle(SHAPE_DRAW_2D, true, 54.0, 43.0, 0.0, 0.0, UtilitiesColor.dodgerBlue, UtilitiesColor.lightSteelBlue, 4.0, 4.0, 0.0, 1.0, LINE_STYLE_SOLID);
        // Each label overrides updateDynamicProperties so its text and colour are recomputed on
        // every refresh before the base update runs. The "123" strings only fill the labels until
        // the first refresh.
        countLabel = new ShapeText(SHAPE_DRAW_2D, true, 59.0, 33.0, 0.0, 0.0, null, "123", defaultFont, ALIGNMENT_RIGHT){
            public void updateDynamicProperties() {
                updateCountText(this);
                super.updateDynamicProperties();
            }
        };
        separatorLabel = new ShapeText(SHAPE_DRAW_2D, true, 62.0, 33.0, 0.0, 0.0, null, "/", slashFont, ALIGNMENT_CENTER){
            public void updateDynamicProperties() {
                updateSeparatorText(this);
                super.updateDynamicProperties();
            }
        };
        capacityLabel = new ShapeText(SHAPE_DRAW_2D, true, 65.0, 33.0, 0.0, 0.0, null, "123", valueFont, ALIGNMENT_LEFT){
            public void updateDynamicProperties() {
                updateCapacityText(this);
                super.updateDynamicProperties();
            }
        };
        clickButton = new ShapeRoundedRectangle(true, 50.0, 42.0, 0.0, null, null, 30.0, 16.0, 5.0, 1.0, LINE_STYLE_SOLID){
            @Override
            @MireMexInternalCodegenAPI
            public boolean onClick(final double x, final double y){
                // Routes the button's click through onShapeClick with this button's ID, so click
                // handling stays in one place.
                return RackDescriptor_xjal.this.onShapeClick(SHAPE_ID_11, 0, x, y);
            }};
    }

    //--------------------
    //Lifecycle methods
    //--------------------

    @MireMexInternalCodegenAPI
    private void prepareLevels() {
    	
    }

    @MireMexInternalCodegenAPI
    private void finishCreate() {
    	
    }

    /*
     * All animation levels of the model element
     */
    private /*final*/ Level[] levels;
    // symbolic constants identifying all shapes
    @MireMexInternalCodegenAPI
    protected static final int SHAPE_ID_1 = 1;
    @MireMexInternalCodegenAPI
    protected static final int SHAPE_ID_2 = 2;
    @MireMexInternalCodegenAPI
    protected static final int SHAPE_ID_3 = 3;
    @MireMexInternalCodegenAPI
    protected static final int SHAPE_ID_4 = 4;
    @MireMexInternalCodegenAPI
    protected static final int SHAPE_ID_5 = 5;
    @MireMexInternalCodegenAPI
    protected static final int SHAPE_ID_6 = 6;
    @MireMexInternalCodegenAPI
    protected static final int SHAPE_ID_7 = 7;
    @MireMexInternalCodegenAPI
    protected static final int SHAPE_ID_8 = 8;
    @MireMexInternalCodegenAPI
    protected static final int SHAPE_ID_9 = 9;
    @MireMexInternalCodegenAPI
    protected static final int SHAPE_ID_10 = 10;
    @MireMexInternalCodegenAPI
    protected static final int SHAPE_ID_11 = 11;
    @MireMexInternalCodegenAPI
    protected static final int SHAPE_ID_12 = 12;
    /**
     * Creates the level and all shapes in it
     */
    private void createLevels() {
        // The single 2D/3D level must exist before createShapes, and levels is the array returned
        // by getLevels.
        mainLevel = new Level(this, "level", SHAPE_DRAW_2D3D, 0.0, true, true);
    	this.levels = new Level[]{mainLevel};
        createShapes();
    }

    /**
     * Combined presentation of the agent (all custom icons, animation and base shapes).
     */
    protected /*final*/ ShapeTopLevelPresentationGroup presentationGroup;
    /**
     * Returns level structure and visual presentation of this agent.
     */
    @MireMexInternalCodegenAPI
    public ShapeTopLevelPresentationGroup getPresentationShape() {
        return presentationGroup;
    }

    /**
     * An icon layer shape containing model shapes designed in model element editor.
     */
    protected /*final*/ ShapeModelElementsGroup modelElementsGroup;
    /**
     * Returns an icon layer shape containing model shapes designed in model element editor.
     */
    @MireMexInternalCodegenAPI
    public ShapeModelElementsGroup getModelElementsShape() {
        return modelElementsGroup;
    }
    //--------------------
    //Constructors
    //--------------------
    /**
     * Creates a new instance of the agent.
     */
    public RackDescriptor_xjal(Engine _engine,
            final Agent _owner,
            final AgentList<? extends RackDescriptor_xjal> _population) {
        super(_engine, _owner, _population);
        // Shapes and levels are built at construction time, so doCreate can use them.
        initStructure();
    }

    @Override
    @MireMexInternalCodegenAPI
    public void onOwnerChanged_xjal() {
        super.onOwnerChanged_xjal();
        // onOwnerSet runs again each time the owner changes.
        onOwnerSet();
    }

    @Override
    @MireMexInternalCodegenAPI
    public void instantiateBaseStructure_xjal() {
        super.instantiateBaseStructure_xjal();
        // Rebuilds levels and shapes when the base structure is instantiated.
        initStructure();
    }

    /**
     * Creates levels and onOwnerSet
     */
	@MireMexInternalCodegenAPI
	private void initStructure() {
        // Levels must come first, because createShapes fills the fields that doCreate later
        // groups.
        createLevels();
        onOwnerSet();
    }

	/**
	 * Currently does nothing
	 */
	@MireMexInternalCodegenAPI
	private void onOwnerSet() {
		
	}
	
    public RackDescriptor_xjal () {
        // Leaves palletRack null. It must be supplied through setParameter before onStartup.
        super();
    }

    public RackDescriptor_xjal(PalletRack _palletRack) {
        super();
        // The field is assigned directly instead of through set_palletRack, whose change handler
        // would report an error.
        markParametersAreSet();
    	this.palletRack = _palletRack;
    }

    @Override
    @MireMexInternalCodegenAPI
    public void doCreate() {
        super.doCreate();
    	
	    // The buffer is also created in setupPlainVariables_xjal. Creating it here too means
	    // drawing never finds it null after creation.
	    initPositionBuffer();
    	prepareLevels();
        addLevelElements();
        	    
    	//levels|
        mainLevel.initialize();
        	    
        presentationGroup = new ShapeTopLevelPresentationGroup(
            this, true, 0.0, 0.0, 0.0, 0.0,
            new Object[]{
            mainLevel});
    	
        // Icon descriptors come from the element's properties. The shapes are listed in drawing
        // order, so later ones are drawn above earlier ones.
        modelElementsGroup = new ShapeModelElementsGroup(
            this,
            (ModelElementDescriptor[])(getElementProperty("com.miremex.libraries.processmodeling.RackDescriptor_xjal.icon","modelElementDescriptors")), new Object[]{frameLine, beamLeft, beamMiddle, beamRight, beamTopRight, beamTopMiddle, beamTopLeft, countLabel, separatorLabel, capacityLabel, clickButton}
        );
        modelElementsGroup.setIconOffsets(50.0, 30.0);
    	
        // Initial conditions are applied only after presentation is complete, and finishCreate is
        // the last step.
        setupInitialConditions_xjal(RackDescriptor_xjal.class);
        finishCreate();
    }

    
    @MireMexInternalCodegenAPI
	public void setupExt_xjal(AgentExtension extension) {
    	// The speed of 1/60 metres per second is set only for an extension that is spatial with a
    	// space type, and only when the agent's current spatial extension lacks a space type.
    	if(extension instanceof ExtAgentWithSpatialMetrics && (extension instanceof ExtWithSpaceType) && !(tryExt(ExtAgentWithSpatialMetrics.class) instanceof ExtWithSpaceType)) {
    		((ExtAgentWithSpatialMetrics)extension).setSpeed(1.0/60.0, MPS);
    	}
	}

    @Override
    @MireMexInternalCodegenAPI
    public void doStart() {
        // No startup behaviour beyond the superclass.
        super.doStart();
    }

    /**
     * Onstartup callback of the agent
     */
	@MireMexInternalCodegenAPI
	@Override
	public void onStartup() {
	    super.onStartup();
	    if (palletRack == null) {
	    	error(Messages.get(Messages.PARAMETER_NOT_SET, "palletRack")); //$NON-NLS-1$
	    }
	    // Links the markup rack back to this descriptor before its network and dimensions are
	    // read.
	    palletRack.setConnectedSystem_xjal(this);
    	network = palletRack.getNetwork();
    	if (network == null) {
    		error(Messages.get(Messages.NETWORK_NOT_FOUND, palletRack.getName())); //$NON-NLS-1$
    	}
    	// A rack that cannot hold even one agent is rejected at startup.
    	if (capacity() < 1) {
    		error(Messages.get(Messages.CAPACITY_LESS_THAN_ONE));
    	}
    	numRows = palletRack.getType().numberOfRows();
    	numPositions = palletRack.numberOfPositions();
    	numLevels = palletRack.numberOfLevels();
        this.numDeepPositions = palletRack.numberOfDeepPositions();
    	// Exactly one store is allocated. A depth of 1 gets the 3-D cells grid, and anything
    	// greater gets the 4-D deepCells grid with the other left null. Example: 2 rows, 10
    	// positions, 4 levels and depth 3 gives deepCells of 2×10×4×3 slots.
    	cells = (hasDeepPositions() ? null : new Agent[numRows][numPositions][numLevels]);
        deepCells = (hasDeepPositions() ? new Agent[numRows][numPositions][numLevels][numDeepPositions] : null);
    	levelHeight = palletRack.getLevelHeight();
    	
    	// Records the initial, empty utilization at the start time, so the time-weighted
    	// statistics begin from zero.
    	updateUtilizationStats();
	}

    /**
     * Initializes plain variables of the agent.
     */
	@MireMexInternalCodegenAPI
	public void setupPlainVariables_xjal() {
	    initPositionBuffer();
    }

    /**
     * Creates position buffer.
     */
    @MireMexInternalCodegenAPI
    private void initPositionBuffer() {
        positionBuffer = new com.miremex.engine.Position();
    }


    public PMLSettings get_PMLSettings() {
        // Returns null when the owner is missing or is not a PMLSettings.
        Agent owner = getOwner();
        if (owner instanceof PMLSettings) {
            return (PMLSettings) owner;
        }
        return null;
    }

//--------------------
//Database interface
//--------------------
    @Override
    @MireMexInternalCodegenAPI
    public boolean isLoggingToDB(final LoggingType type) {
    	// The switch has no cases, so this block never logs any type to the database.
    	switch (type) {
    	default: break;
    	}
        return false;
    }

    @Override
    public AgentList<? extends RackDescriptor_xjal> getPopulation() {
        // The cast narrows the superclass result to RackDescriptor_xjal populations for callers.
        return (AgentList<? extends RackDescriptor_xjal>)super.getPopulation();
    }

    @Override
    public List<? extends RackDescriptor_xjal> agentsInRange(double radius) {
        // The cast narrows the superclass result to RackDescriptor_xjal elements for callers.
        return (List<? extends RackDescriptor_xjal>)super.agentsInRange(radius);
    }
}
