package com.miremex.libraries.road;
import com.miremex.engine.Agent;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.DynamicEvent;
import com.miremex.engine.Statechart;
import com.miremex.engine.TimeUnits;
import com.miremex.engine.elements.IElementDescriptor;
import com.miremex.engine.presentation.ShapeTopLevelPresentationGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;

public class Car_xjal extends Agent implements ICar
{
	private LaneLink lane;

	public RoadNetworkDescriptor roadNetworkDescriptor;

	public Agent agent;

	private double arcStartPosition;

	private double leavingSpeed;

	private double currentSpeed;

	private PositionKind conflictType;

	@MireMexCustomSerialization
	private transient Set<Car_xjal> ignoredCars;

	private double intersectionTime;

	private double giveWayEndTime;

	private boolean beingNosed;

	private boolean isJumping;

	enum PositionKind
	{
		ON_TRAJECTORY, CROSSING, MERGING, SPLIT
	}

	@MireMexInternalCodegenAPI
	private static Map<String, IElementDescriptor> elementDescriptors = createElementDescriptors( Car_xjal.class );
	public Statechart<control_state> control = new Statechart( this, (short)7 );

	@MireMexInternalCodegenAPI
	protected static final int CODEGEN_FLAG_D = 1;

	protected ShapeTopLevelPresentationGroup presentationGroup;

	public static class StopEvent extends DynamicEvent
	{
		public StopEvent( Car_xjal owner, double time )
		{
			// Without isAbsolute the time is relative to the current model time.
			this( owner, time, false );
		}

		public StopEvent( Car_xjal owner, double time, TimeUnits units )
		{
			this( owner, time, units, false );
		}

		public StopEvent( Car_xjal owner, double time, boolean isAbsolute )
		{
			super( owner, time, isAbsolute );
		}

		public StopEvent( Car_xjal owner, double time, TimeUnits units, boolean isAbsolute )
		{
			super( owner, time, units, isAbsolute );
		}

		@Override
		@MireMexInternalCodegenAPI
		public void execute()
		{
			super.execute();
			( (Car_xjal)getAgent() ).on_StopEvent_xjal();
		}
	}

	public static class TransparencyEndEvent extends DynamicEvent
	{
		public TransparencyEndEvent( Car_xjal owner, double time )
		{
			this( owner, time, false );
		}

		public TransparencyEndEvent( Car_xjal owner, double time, TimeUnits units )
		{
			this( owner, time, units, false );
		}

		public TransparencyEndEvent( Car_xjal owner, double time, boolean isAbsolute )
		{
			super( owner, time, isAbsolute );
		}

		public TransparencyEndEvent( Car_xjal owner, double time, TimeUnits units, boolean isAbsolute )
		{
			super( owner, time, units, isAbsolute );
		}

		@Override
		@MireMexInternalCodegenAPI
		public void execute()
		{
			super.execute();
			( (Car_xjal)getAgent() ).on_TransparencyEndEvent_xjal();
		}
	}

	public static class GiveWayEndEvent extends DynamicEvent
	{
		public GiveWayEndEvent( Car_xjal owner, double time )
		{
			this( owner, time, false );
		}

		public GiveWayEndEvent( Car_xjal owner, double time, TimeUnits units )
		{
			this( owner, time, units, false );
		}

		public GiveWayEndEvent( Car_xjal owner, double time, boolean isAbsolute )
		{
			super( owner, time, isAbsolute );
		}

		public GiveWayEndEvent( Car_xjal owner, double time, TimeUnits units, boolean isAbsolute )
		{
			super( owner, time, units, isAbsolute );
		}

		@Override
		@MireMexInternalCodegenAPI
		public void execute()
		{
			super.execute();
			( (Car_xjal)getAgent() ).on_GiveWayEndEvent_xjal();
		}
	}

	public static class BeingNosedEndEvent extends DynamicEvent
	{
		public BeingNosedEndEvent( Car_xjal owner, double time )
		{
			this( owner, time, false );
		}

		public BeingNosedEndEvent( Car_xjal owner, double time, TimeUnits units )
		{
			this( owner, time, units, false );
		}

		public BeingNosedEndEvent( Car_xjal owner, double time, boolean isAbsolute )
		{
			super( owner, time, isAbsolute );
		}

		public BeingNosedEndEvent( Car_xjal owner, double time, TimeUnits units, boolean isAbsolute )
		{
			super( owner, time, units, isAbsolute );
		}

		@Override
		@MireMexInternalCodegenAPI
		public void execute()
		{
			super.execute();
			( (Car_xjal)getAgent() ).on_BeingNosedEndEvent_xjal();
		}
	}

	public static class UnavailabilityForBeingNosedEndEvent extends DynamicEvent
	{
		public UnavailabilityForBeingNosedEndEvent( Car_xjal owner, double time )
		{
			this( owner, time, false );
		}

		public UnavailabilityForBeingNosedEndEvent( Car_xjal owner, double time, TimeUnits units )
		{
			this( owner, time, units, false );
		}

		public UnavailabilityForBeingNosedEndEvent( Car_xjal owner, double time, boolean isAbsolute )
		{
			super( owner, time, isAbsolute );
		}

		public UnavailabilityForBeingNosedEndEvent( Car_xjal owner, double time, TimeUnits units, boolean isAbsolute )
		{
			super( owner, time, units, isAbsolute );
		}

		@Override
		@MireMexInternalCodegenAPI
		public void execute()
		{
			super.execute();
			( (Car_xjal)getAgent() ).on_UnavailabilityForBeingNosedEndEvent_xjal();
		}
	}

	public void set_roadNetworkDescriptor( RoadNetworkDescriptor roadNetworkDescriptor )
	{
		// Comparison is by reference, so the change callback and onChange fire only for a
		// different object, not for an equal one.
		if( roadNetworkDescriptor == this.roadNetworkDescriptor )
		{
			return;
		}
		RoadNetworkDescriptor oldValue = this.roadNetworkDescriptor;
		this.roadNetworkDescriptor = roadNetworkDescriptor;
		// The callback receives the previous value and can read the new one from the field.
		onRoadNetworkDescriptorChanged( oldValue );
		onChange();
	}

	/**
	 * <p>Calling this method can be used to simulate change of value of the road network parameter without 'actually' changing it in the model.</p>
	 * <p>It is invoked irrespective of whether the actual value of the corresponding parameter is really changed.</p>
	 */
	protected void notifyRoadNetworkChanged()
	{
		// The current value is passed as the "old" value, so old and new are the same object in
		// the callback.
		onRoadNetworkDescriptorChanged( roadNetworkDescriptor );
	}

	@MireMexInternalCodegenAPI
	protected void onRoadNetworkDescriptorChanged( RoadNetworkDescriptor oldValue )
	{
	}

	@MireMexInternalCodegenAPI
	public Agent _agent_DefaultValue_xjal()
	{
		Car_xjal self = this;
		return null;
	}
	public void set_agent( Agent agent )
	{
		if( agent == this.agent )
		{
			return;
		}
		Agent oldValue = this.agent;
		this.agent = agent;
		// Runs only after the field already holds the new agent.
		enterAgent( oldValue );
		onChange();
	}

	/**
	 * <p>Calling this method can be used to simulate change of value of the agent parameter without 'actually' changing it in the model.</p>
	 * <p>It is invoked irrespective of whether the actual value of the corresponding parameter is really changed.</p>
	 */
	protected void notifyAgentChanged()
	{
		// As with the road network, old and new are the same object here.
		enterAgent( agent );
	}

	@MireMexInternalCodegenAPI
	protected void enterAgent( Agent oldValue )
	{
	}

	@Override
	public void setParametersToDefaultValues()
	{
		super.setParametersToDefaultValues();
		// Fields are assigned directly, so no change callbacks or onChange run for defaults.
		roadNetworkDescriptor = _roadNetworkDescriptor_DefaultValue_xjal();
		agent = _agent_DefaultValue_xjal();
	}

	@Override
	public boolean setParameter( String name, Object value, boolean invokeLate )
	{
		switch( name )
		{
			case "roadNetworkDescriptor":
			{
				// A late set goes through the setter and fires callbacks. Otherwise the field is
				// written silently. A value of the wrong type throws ClassCastException at the
				// cast.
				if( invokeLate )
				{
					set_roadNetworkDescriptor( (RoadNetworkDescriptor)value );
				}
				else
				{
					roadNetworkDescriptor = (RoadNetworkDescriptor)value;
				}
				return true;
			}
			case "agent":
			{
				if( invokeLate )
				{
					set_agent( (Agent)value );
				}
				else
				{
					agent = (Agent)value;
				}
				return true;
			}
		}
		// Names not handled here fall through to the superclass.
		return super.setParameter( name, value, invokeLate );
	}

	@Override
	public <T> T getParameter( String name )
	{
		switch( name )
		{
			case "roadNetworkDescriptor":
				return (T)roadNetworkDescriptor;
			case "agent":
				return (T)agent;
		}
		return super.getParameter( name );
	}

	@MireMexInternalCodegenAPI
	private static String[] lookupStrings;
	@Override
	public String[] getParameterNames()
	{
		// The list is built on first call and kept in a static field, so all instances share one
		// array of super's names plus the two declared here.
		if( lookupStrings == null )
		{
			ArrayList<String> res = new ArrayList<String>( Arrays.asList( super.getParameterNames() ) );
			res.add( "roadNetworkDescriptor" );
			res.add( "agent" );
			lookupStrings = res.toArray( new String[res.size()] );
		}
		return lookupStrings;
	}

	@MireMexInternalCodegenAPI
	public Map<String, IElementDescriptor> getElementDesciptors()
	{
		return elementDescriptors;
	}

	public StopEvent create_StopEvent( double time )
	{
		return new StopEvent( this, time );
	}

	public StopEvent create_StopEvent( double time, TimeUnits units )
	{
		return new StopEvent( this, time, units );
	}

	@MireMexInternalAPI
	public StopEvent create_StopEvent_absoluteTime_xjal( double time )
	{
		// Here time is an absolute model time, not a delay.
		return new StopEvent( this, time, true );
	}

	@MireMexInternalCodegenAPI
	public void on_StopEvent_xjal()
	{
		// The position is brought up to date while currentSpeed still holds its pre-stop value.
		// Only after that are both speeds zeroed.
		updatePosition();
		currentSpeed = leavingSpeed = 0;
	}

	public SegmentEndEvent create_SegmentEndEvent( double time, boolean p_isContinuing, ControlPoint p_cp )
	{
		return new SegmentEndEvent( this, time, p_isContinuing, p_cp );
	}

	public SegmentEndEvent create_SegmentEndEvent( double time, TimeUnits units, boolean p_isContinuing, ControlPoint p_cp )
	{
		return new SegmentEndEvent( this, time, units, p_isContinuing, p_cp );
	}

	@MireMexInternalAPI
	public SegmentEndEvent create_SegmentEndEvent_absoluteTime_xjal( double time, boolean p_isContinuing, ControlPoint p_cp )
	{
		return new SegmentEndEvent( this, time, true, p_isContinuing, p_cp );
	}

	@MireMexInternalCodegenAPI
	public void on_SegmentEndEvent_xjal( boolean isContinuing, ControlPoint cp )
	{
		// The flag and control point are those captured when the event was created.
		leaveSegment( isContinuing, cp );
	}

	public CallbackControlPointEvent create_CallbackControlPointEvent( double time, ControlPoint p_cp )
	{
		return new CallbackControlPointEvent( this, time, p_cp );
	}

	public CallbackControlPointEvent create_CallbackControlPointEvent( double time, TimeUnits units, ControlPoint p_cp )
	{
		return new CallbackControlPointEvent( this, time, units, p_cp );
	}

	@MireMexInternalAPI
	public CallbackControlPointEvent create_CallbackControlPointEvent_absoluteTime_xjal( double time, ControlPoint p_cp )
	{
		return new CallbackControlPointEvent( this, time, true, p_cp );
	}

	@MireMexInternalCodegenAPI
	public void on_CallbackControlPointEvent_xjal( ControlPoint cp )
	{
		// Order matters: position first, then control points scanned from arcStartPosition, then
		// pending events rescheduled against the new state.
		updatePosition();
		processControlPoints( arcStartPosition, cp );
		rescheduleEvents();
	}

	public TransparencyEndEvent create_TransparencyEndEvent( double time )
	{
		return new TransparencyEndEvent( this, time );
	}

	public TransparencyEndEvent create_TransparencyEndEvent( double time, TimeUnits units )
	{
		return new TransparencyEndEvent( this, time, units );
	}

	@MireMexInternalAPI
	public TransparencyEndEvent create_TransparencyEndEvent_absoluteTime_xjal( double time )
	{
		return new TransparencyEndEvent( this, time, true );
	}

	@MireMexInternalCodegenAPI
	public void on_TransparencyEndEvent_xjal()
	{
		// The set is transient and @MireMexCustomSerialization, so its contents are not written
		// by default serialization. It must be non-null whenever this event fires.
		ignoredCars.clear();
		// Positive infinity marks that no intersection time is pending, matching the cleared
		// ignore set.
		intersectionTime = Double.POSITIVE_INFINITY;
	}

	public GiveWayEndEvent create_GiveWayEndEvent( double time )
	{
		return new GiveWayEndEvent( this, time );
	}

	public GiveWayEndEvent create_GiveWayEndEvent( double time, TimeUnits units )
	{
		return new GiveWayEndEvent( this, time, units );
	}

	@MireMexInternalAPI
	public GiveWayEndEvent create_GiveWayEndEvent_absoluteTime_xjal( double time )
	{
		return new GiveWayEndEvent( this, time, true );
	}

	@MireMexInternalCodegenAPI
	public void on_GiveWayEndEvent_xjal()
	{
		// Positive infinity marks that no give-way end is pending.
		giveWayEndTime = Double.POSITIVE_INFINITY;
		// Give-way ending starts a two-step timer chain of 3 s each. For example, if give-way ends
		// at t = 10 s, then at t = 13 s beingNosed and isJumping are cleared, and at t = 16 s
		// isJumping becomes true again.
		create_BeingNosedEndEvent( 3 * second() );
	}

	public BeingNosedEndEvent create_BeingNosedEndEvent( double time )
	{
		return new BeingNosedEndEvent( this, time );
	}

	public BeingNosedEndEvent create_BeingNosedEndEvent( double time, TimeUnits units )
	{
		return new BeingNosedEndEvent( this, time, units );
	}

	@MireMexInternalAPI
	public BeingNosedEndEvent create_BeingNosedEndEvent_absoluteTime_xjal( double time )
	{
		return new BeingNosedEndEvent( this, time, true );
	}

	@MireMexInternalCodegenAPI
	public void on_BeingNosedEndEvent_xjal()
	{
		// Both flags drop together here. isJumping stays false until the follow-up event 3 s later
		// sets it again, so for that window the car cannot jump.
		beingNosed = false;
		isJumping = false;
		create_UnavailabilityForBeingNosedEndEvent( 3 * second() );
	}

	public UnavailabilityForBeingNosedEndEvent create_UnavailabilityForBeingNosedEndEvent( double time )
	{
		return new UnavailabilityForBeingNosedEndEvent( this, time );
	}

	public UnavailabilityForBeingNosedEndEvent create_UnavailabilityForBeingNosedEndEvent( double time, TimeUnits units )
	{
		return new UnavailabilityForBeingNosedEndEvent( this, time, units );
	}

	@MireMexInternalAPI
	public UnavailabilityForBeingNosedEndEvent create_UnavailabilityForBeingNosedEndEvent_absoluteTime_xjal( double time )
	{
		return new UnavailabilityForBeingNosedEndEvent( this, time, true );
	}

	@MireMexInternalCodegenAPI
	public void on_UnavailabilityForBeingNosedEndEvent_xjal()
	{
		// This closes the chain started by a give-way end. It is the only place in this class that
		// sets isJumping to true.
		isJumping = true;
	}

	@Override
	@MireMexInternalCodegenAPI
	public String getNameOf( Statechart statechart )
	{
		// Matched by identity against the control field.
		if( statechart == control )
		{
			return "control";
		}
		return super.getNameOf( statechart );
	}

	@Override
	@MireMexInternalCodegenAPI
	public int getIdOf( Statechart statechart )
	{
		if( statechart == control )
		{
			// control is the only statechart of this class and has id 0. Others are resolved by
			// the superclass.
			return 0;
		}
		return super.getIdOf( statechart );
	}

	@Override
	@MireMexInternalCodegenAPI
	public void executeActionOf( Statechart statechart )
	{
		if( statechart == control )
		{
			// notInNetwork is the state control starts in.
			enterState( notInNetwork, true );
			return;
		}
		super.executeActionOf( statechart );
	}

}
