/*
 * Implements a pass-through block with one in port and one out port that holds no entities of its
 * own. An arriving entity triggers onAtEnter and is attached to the out port right away, which
 * hands it to the downstream in port. The in port refuses entities whenever the out port is
 * blocked, so back-pressure reaches the upstream block. A pull through the out port takes an
 * entity from the in port and calls onEnter. The remaining code builds a clickable counter
 * presentation in the constructor and doCreate, and provides get_ accessors that look up enclosing
 * blocks of a given type through the owner chain.
 */
package com.miremex.libraries.processmodeling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentExtension;
import com.miremex.engine.AgentList;
import com.miremex.engine.MireMexInternalAPI;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.MireMexInternalLibraryAPI;
import com.miremex.engine.Engine;
import com.miremex.engine.ExtAgentWithSpatialMetrics;
import com.miremex.engine.ExtWithSpaceType;
import com.miremex.engine.FlowchartPort;
import com.miremex.engine.Port;
import com.miremex.engine.elements.IElementDescriptor;
import com.miremex.engine.markup.Level;
import com.miremex.engine.markup.LevelElement;
import com.miremex.engine.presentation.ModelElementDescriptor;
import com.miremex.engine.presentation.ShapeGroup;
import com.miremex.engine.presentation.ShapeLine;
import com.miremex.engine.presentation.ShapeModelElementsGroup;
import com.miremex.engine.presentation.ShapeText;
import com.miremex.engine.presentation.ShapeTopLevelPresentationGroup;
import com.miremex.engine.presentation.UtilitiesColor;
import com.miremex.engine.presentation.ViewArea;

import java.awt.Color;
import java.awt.Font;
import java.util.List;
import java.util.Map;

/**
 * This type represents simple transfer DE block. 
 * It has single input and output and just forwards entities from input to output. 
 * When an entity is moved it calls: {@code onAtEnter, onCancelEnter, onEnter}
 *
 */
public class PlainTransfer<T extends Agent> extends DEBlockResCompatible implements ResourceCompatibleBlock {

	/**
	 * Descriptor map built once for the class and shared by every instance through
	 * getElementDesciptors.
	 */
	@MireMexInternalCodegenAPI
	private static Map<String, IElementDescriptor> elementDescriptors = createElementDescriptors(PlainTransfer.class);
	/**
	 * Passed as the button argument by both counter onClick handlers.
	 */
	@MireMexInternalCodegenAPI
	protected static final int MODE_DEFAULT = 0;
	
	/**
	 * The block's single view area, 1000 by 600 with its origin at zero, registered by
	 * getViewAreas.
	 */
	public ViewArea _origin_VA = new ViewArea(this, "[Origin]", 0., 0., 1000., 600.);

	@MireMexInternalCodegenAPI
	protected static final Font counterFont = new Font("SansSerif", Font.PLAIN, 10);
	/**
	 * Initial colour of counterLine.
	 */
	protected static final Color counterColor = new Color(-11362349, true);
	@MireMexInternalCodegenAPI
	protected static final int MODE_ONE = 1;
	@MireMexInternalCodegenAPI
	protected static final int MODE_TWO = 2;
	@MireMexInternalCodegenAPI
	protected static final int MODE_THREE = 3;
	@MireMexInternalCodegenAPI
	protected static final int MODE_FOUR = 4;
	/**
	 * counterText and counterLine are made in createCounterShapes, while counterGroup is made in
	 * createCounterGroup, which wraps counterText and so must run after it.
	 */
	protected ShapeText counterText;
	protected ShapeGroup counterGroup;
	protected ShapeLine counterLine;
	

	/**
	 * Created by createLevels and, in doCreate, wrapped by presentationShape after it is
	 * initialized.
	 */
	protected Level mainLevel;
	private Level[] levels;
	/**
	 * Built in doCreate; until then both getters return null.
	 */
	protected ShapeTopLevelPresentationGroup presentationShape;
	protected ShapeModelElementsGroup modelElementsShape;

	// entry
	public InPort in = new InPort(this) {

		private static final long serialVersionUID = 3899672731155574296L;

		// The entity is forwarded at once and the byRequest flag is ignored, so no entity is
		// stored between the in and out ports.
		@Override
		void entityArrived(Agent agent, boolean byRequest) {
			onAtEnter((T) agent);
			out.attachEntity(agent);
		}
		

		@Override
		void entityCancelled(Agent agent, boolean waitingFirst) {
			onCancelEnter((T) agent); 
		}
				
		@Override
		public boolean isCannotAccept(){
			return out.isBlocked();
		}
	};

	// ----------------------------------------------------------------------------------------------------------

	// exit
	public OutPort out = new OutPort(this, false) {

		private static final long serialVersionUID = 3899672731155574296L;

		// The out port is built with instantTransmit false, so moveEntity never records pending
		// entries here. A pull asks the in port for any waiting entity and runs onEnter only if
		// one is returned.
		@Override
		Agent pullEntity(List<DEPort> c, boolean byRequest) {
			Agent agent = in.receiveAnyEntity(c, byRequest);
			if (agent != null) {
				onEnter((T) agent);
			}
			return agent;
		}

		@Override
		public boolean isReadyToExit(){
			// The block is ready when any upstream source port feeding in is ready to exit.
			return in.anySourcePortMatches(FlowchartPort::isReadyToExit);
		}
		
		@Override
		void deliverTo(InPort inPort, Agent agent) {
			onEnter((T) agent);
		}
	};

	/**
	 * Code called when an entity arrives at the input port, before it is passed on to the output port.
	 */
	public void onAtEnter(T agent) { 
	}
	/**
	 * Code called when an entity that arrived at the input port is cancelled to enter the block.
	 */
	public void onCancelEnter(T agent) { 
	}
	/**
	 * Code called when an entity passes through the output port.
	 */
	public void onEnter(T agent) { 
	}

	@Override
	public void setParametersToDefaultValues() {
		super.setParametersToDefaultValues();
	}
  @MireMexInternalCodegenAPI
  public Map<String, IElementDescriptor> getElementDesciptors() {
  	return elementDescriptors;
  }
  	@Override
	public String toString() {
		// Only the in port's state is appended after the block name.
		String s = getFullName() + ": PlainTransfer\n";
		s += Messages.get(Messages.IN_PORT_LABEL) + in;
		return s;
	}



	@Override
	@MireMexInternalAPI
	public InPort getInPort(Port<?,?> outPort) {
		// Shows that an entity leaving out arrived through in; any other port gives null.
		return outPort == out ? in : null;
	}

	public int count() {
		// Counts entities reported by the in port; the block itself keeps no separate count.
		return in.count();
	}

	public boolean isPortOutConnected() {
		// out is made optional before it is queried, so asking about an unconnected port raises no
		// error. This setting stays in force for later requireInPort calls on out.
		out.setOptionalIn(true);
		return (out.isConnected());
	}

	public boolean isPortInConnected() {
		// in is likewise made optional first, so the query can be made without raising an error.
		in.setOptionalOut(true);
		return (in.isConnected());
	}
  @Override
  @MireMexInternalCodegenAPI
  public int getViewAreas(Map<String, ViewArea> views) {
  	// A null map is allowed: the area is then only counted, not stored.
  	if(views != null) {
		  views.put("_origin_VA", _origin_VA);
  	}
  	// The count returned is this block's one area plus those of its superclass.
  	return 1 + super.getViewAreas(views);
  }
  @MireMexInternalCodegenAPI
  public boolean isPublicPresentationDefined() {
	  return false;
  }
  @Override
  @MireMexInternalCodegenAPI
  public boolean isEmbeddedAgentPresentationVisible(Agent agent) {
	  return super.isEmbeddedAgentPresentationVisible(agent);
  }
  
  @MireMexInternalCodegenAPI
  private void addLevelElements() {
  	// The level is filled with an empty element array before mainLevel.initialize runs in
  	// doCreate.
  	mainLevel.addAll(
  		new LevelElement[]{}
  	);
  }
	@Override
	@MireMexInternalCodegenAPI
	public boolean onShapeClick(int shapeId, int button, double localX, double localY) {
		// Shape id 2 is the counter group, and a click on it always hides the counters. Shape id 3
		// is the counter line, and a click on it toggles them, so clicking hidden counters shows
		// them. Both return false; any other id goes to the superclass.
		switch(shapeId) {
			case 2: {
				setCountersVisible(false);
				return false;
			}
			case 3: {
				if(!isCountersVisible()) { 
					setCountersVisible(true);	
				} else {
					setCountersVisible(false);	
				}
				return false;
			}
		}
		return super.onShapeClick(shapeId, button, localX, localY);
	}
  @MireMexInternalCodegenAPI
  private void updateCounterText(ShapeText shape) {
  	// Refreshed on each dynamic update: the position is reset to 10, 0, the colour is forced to
  	// blue, and the text shows count().
  	shape.setX(10.);
  	shape.setY(0.);
  	shape.setColor(UtilitiesColor.blue);
  	shape.setText(count());
  }
  @MireMexInternalCodegenAPI
  private void updateCounterGroup(ShapeGroup shape) {
  	// Counter visibility is read fresh on each update, so a change made in onShapeClick shows on
  	// the next refresh.
  	shape.setVisible(isCountersVisible());
  }
  @MireMexInternalCodegenAPI
  private void updateCounterLine(ShapeLine shape) {
  	// The line uses the active colour only while the in port reports at least one entity.
  	shape.setColor(ShapeColors.activityColor(in.count() > 0));
  }
	public Level[] getLevels() {
		return levels;
	}  
  @MireMexInternalCodegenAPI
  private void createCounterShapes() { 
 		// Each anonymous shape recomputes its own properties from the block before the superclass
 		// update applies them.
 		counterText = new ShapeText(SHAPE_DRAW_2D, true, 10., -6., 0., 0., null, "0", counterFont, ALIGNMENT_CENTER) {
 		@Override
 		public void updateDynamicProperties() {
			updateCounterText(this);
			super.updateDynamicProperties();
 		}
 	};
 		counterLine = new ShapeLine(SHAPE_DRAW_2D, true, 52., 50., 0., counterColor, 16., 0., 0., 3., 0., LINE_STYLE_SOLID) {
 		@Override
 		public void updateDynamicProperties() {
			updateCounterLine(this);
			super.updateDynamicProperties();
 		}
 		
 		
 		@MireMexInternalCodegenAPI
 		public boolean onClick(double localX, double localY) {
 			// A click on the line is routed to onShapeClick as shape id 3.
 			return onShapeClick(3, MODE_DEFAULT, localX, localY);
 		}
 		
 	};
  }
  @MireMexInternalCodegenAPI
  private void createCounterGroup() {
 		// counterText must already exist, because the array captures its value now; a null here
 		// would leave the group without its text.
 		counterGroup = new ShapeGroup(this, SHAPE_DRAW_2D, true, 50., 50., 0., 0., new Object[]{
 			counterText,
 		}) {
 		@Override
 		public void updateDynamicProperties() {
			updateCounterGroup(this);
			super.updateDynamicProperties();
 		}
 		
 		
 		@MireMexInternalCodegenAPI
 		public boolean onClick(double localX, double localY) {
 			// A click on the group is routed to onShapeClick as shape id 2.
 			return onShapeClick(2, MODE_DEFAULT, localX, localY);
 		}
 		
 	};
 }
 @MireMexInternalCodegenAPI
 private void initPresentation() {
 }
 

  
  private void createLevels() {
  		// The single level holds both 2D and 3D shapes and becomes the only entry of levels.
  		mainLevel = new Level(this, "level", SHAPE_DRAW_2D3D, 0., true, true);
  		levels = new Level[]{mainLevel};
  	// Runs after the level exists, and provides counterText for doCreate's createCounterGroup.
  	createCounterShapes();
  }
  @MireMexInternalCodegenAPI
  public ShapeTopLevelPresentationGroup getPresentationShape() {
   	return presentationShape;
  }  

  @MireMexInternalCodegenAPI
  public ShapeModelElementsGroup getModelElementsShape() {
   	return modelElementsShape;
  }

 //--- CODEGEN SYNTHETIC CALLBACKS ---
 	@Override
 	@MireMexInternalCodegenAPI
 	public String getNameOf(Port<?,?> port){
 		// Ports are matched by identity, so only these two fields get the names in and out.
 		if (port == in)
 			return "in";
 		if (port == out)
 			return "out";
 		return super.getNameOf(port);
 	}
 //--- CODEGEN SYNTHETIC CALLBACKS ---

  public PlainTransfer(Engine engine, Agent owner, AgentList<? extends PlainTransfer> population) {
		super(engine, owner, population);
		// Builds levels and counter shapes straight after the superclass constructor. The
		// no-argument constructor does not do this, and instantiateBaseStructure_xjal does it
		// instead.
		initStructure();
   }
	  @Override
	 @MireMexInternalCodegenAPI
	 public void onOwnerChanged_xjal() {
	  	super.onOwnerChanged_xjal();
	  	
	  	// initModel is run again after the owner changes; it is empty here.
	  	initModel();
	 }
  	@Override
	@MireMexInternalCodegenAPI
	public void instantiateBaseStructure_xjal() {
  		super.instantiateBaseStructure_xjal();
		// Used when the structure has to be built outside the engine constructor, for example
		// after the no-argument constructor.
		initStructure();
	}
	@MireMexInternalCodegenAPI
	private void initStructure() {
	  	createLevels();
	  
	  	initModel();
	}
	@MireMexInternalCodegenAPI
	private void initModel() {
	}
  
	/**
	 * Agent default constructor.
	 */
  public PlainTransfer() {
   }
  @Override
  @MireMexInternalCodegenAPI
  public void doCreate() {
  	super.doCreate();

  	// Plain variables are set up before any presentation is built.
  	initPlainVariables();
  	
// CODEGEN PRESENTATION	
 	createCounterGroup();

 	// Level elements are added, then mainLevel is initialized, then it is wrapped in the top-level
 	// group; this order is required because the group takes an initialized level.
 	addLevelElements();
 	mainLevel.initialize();
	presentationShape = new ShapeTopLevelPresentationGroup(this, true, 0., 0., 0., 0., new Object[]{
	 	mainLevel,
	});
	// Icon descriptors come from the element property of the block's icon, and the group places
	// the counter group and line over that icon.
	modelElementsShape = new ShapeModelElementsGroup(this, (ModelElementDescriptor[])getElementProperty("com.miremex.libraries.processmodeling.PlainTransfer.icon", "modelElementDescriptors"), new Object[]{
		counterGroup,
		counterLine,
	});
	// Offsets the icon by 50 and 40, matching the 50, 50 anchor of the counter group and line in
	// local coordinates.
	modelElementsShape.setIconOffsets(50., 40.);
// /CODEGEN PRESENTATION	
	
	setupInitialConditions_xjal(com.miremex.libraries.processmodeling.PlainTransfer.class);

	 // Runs last, after the initial conditions are set up.
	 initPresentation();
  }
	@MireMexInternalCodegenAPI
	public void setupExt_xjal(AgentExtension ext) {
		// A default speed of 1/60 MPS, about 0.0167 metres per second, is set only on an extension
		// that has both spatial metrics and a space type, and only when the agent's current
		// spatial metrics extension has no space type.
		if (ext instanceof ExtAgentWithSpatialMetrics && ext instanceof ExtWithSpaceType && !(tryExt(ExtAgentWithSpatialMetrics.class) instanceof ExtWithSpaceType)) {
			((ExtAgentWithSpatialMetrics)ext).setSpeed(1.0d/60, MPS);
		}
	}
  @Override
  @MireMexInternalCodegenAPI
  public void doStart() {
  	super.doStart();
  }
  
	
	@MireMexInternalCodegenAPI
	public void setupPlainVariables_xjal() {
		initPlainVariables();
	}
		@MireMexInternalCodegenAPI
	private void initPlainVariables() {
	}
  public Split get_Split() {
	  
	   // Returns the owner only when it is a Split; otherwise null, with no further search up the
	   // chain.
	   Agent owner = this.getOwner();
	   if (owner instanceof Split)
	     return (Split)owner;
	   return null;
  }


	  
  public RestrictedAreaEnd get_RestrictedAreaEnd() {
	  
	   Agent owner = this.getOwner();
	   if (owner instanceof RestrictedAreaEnd)
	     return (RestrictedAreaEnd)owner;
	   return null;
  }


	  
  public Seize get_Seize() {
	  
	   Agent owner = this.getOwner();
	   if (owner instanceof Seize)
	     return (Seize)owner;
	   return null;
  }


	  
  public Release get_Release() {
	  
	   Agent owner = this.getOwner();
	   if (owner instanceof Release)
	     return (Release)owner;
	   return null;
  }


	  
  public RackPick get_RackPick() {
	  
	   // The owner is checked first, then RackPick is looked up through an owning Seize, then
	   // Release, then ResourceAttach, and the first non-null result wins.
	   Agent owner = this.getOwner();
	   if (owner instanceof RackPick)
	     return (RackPick)owner;
	 		 Seize s_Seize = this.get_Seize();
	 		 if (s_Seize != null) {
	 			  RackPick e_RackPick = s_Seize.get_RackPick();
	 			  if (e_RackPick != null) {
	 			  	return e_RackPick;
	 				 }
	 	     }
	 		 Release s_Release = this.get_Release();
	 		 if (s_Release != null) {
	 			  RackPick e_RackPick = s_Release.get_RackPick();
	 			  if (e_RackPick != null) {
	 			  	return e_RackPick;
	 				 }
	 	     }
	 		 ResourceAttach s_ResourceAttach = this.get_ResourceAttach();
	 		 if (s_ResourceAttach != null) {
	 			  RackPick e_RackPick = s_ResourceAttach.get_RackPick();
	 			  if (e_RackPick != null) {
	 			  	return e_RackPick;
	 				 }
	 	     }
	 		  
	 		 return null;
  }


	  
  public RackStore get_RackStore() {
	  
	   // Same search as get_RackPick, but the third step goes through ResourceDetach instead of
	   // ResourceAttach.
	   Agent owner = this.getOwner();
	   if (owner instanceof RackStore)
	     return (RackStore)owner;
	 		 Seize s_Seize = this.get_Seize();
	 		 if (s_Seize != null) {
	 			  RackStore e_RackStore = s_Seize.get_RackStore();
	 			  if (e_RackStore != null) {
	 			  	return e_RackStore;
	 				 }
	 	     }
	 		 Release s_Release = this.get_Release();
	 		 if (s_Release != null) {
	 			  RackStore e_RackStore = s_Release.get_RackStore();
	 			  if (e_RackStore != null) {
	 			  	return e_RackStore;
	 				 }
	 	     }
	 		 ResourceDetach s_ResourceDetach = this.get_ResourceDetach();
	 		 if (s_ResourceDetach != null) {
	 			  RackStore e_RackStore = s_ResourceDetach.get_RackStore();
	 			  if (e_RackStore != null) {
	 			  	return e_RackStore;
	 				 }
	 	     }
	 		  
	 		 return null;
  }


	  
  public Assembler get_Assembler() {
	  
	   Agent owner = this.getOwner();
	   if (owner instanceof Assembler)
	     return (Assembler)owner;
	 		 // After the direct owner check, only Seize and Release are searched, in that order.
	 		 Seize s_Seize = this.get_Seize();
	 		 if (s_Seize != null) {
	 			  Assembler e_Assembler = s_Seize.get_Assembler();
	 			  if (e_Assembler != null) {
	 			  	return e_Assembler;
	 				 }
	 	     }
	 		 Release s_Release = this.get_Release();
	 		 if (s_Release != null) {
	 			  Assembler e_Assembler = s_Release.get_Assembler();
	 			  if (e_Assembler != null) {
	 			  	return e_Assembler;
	 				 }
	 	     }
	 		  
	 		 return null;
  }


	  
  public ResourceAttach get_ResourceAttach() {
	  
	   Agent owner = this.getOwner();
	   if (owner instanceof ResourceAttach)
	     return (ResourceAttach)owner;
	   return null;
  }


	  
  public ResourceDetach get_ResourceDetach() {
	  
	   Agent owner = this.getOwner();
	   if (owner instanceof ResourceDetach)
	     return (ResourceDetach)owner;
	   return null;
  }


	  
  public TimeMeasureEnd get_TimeMeasureEnd() {
	  
	   Agent owner = this.getOwner();
	   if (owner instanceof TimeMeasureEnd)
	     return (TimeMeasureEnd)owner;
	   return null;
  }


	  
  public TimeMeasureStart get_TimeMeasureStart() {
	  
	   Agent owner = this.getOwner();
	   if (owner instanceof TimeMeasureStart)
	     return (TimeMeasureStart)owner;
	   return null;
  }


	  
  public Conveyor get_Conveyor() {
	  
	   Agent owner = this.getOwner();
	   if (owner instanceof Conveyor)
	     return (Conveyor)owner;
	   return null;
  }


	  
  public Service get_Service() {
	  
 		 // The owner itself is never checked: a Service is found only through an owning Seize,
 		 // then Release.
 		 Seize s_Seize = this.get_Seize();
 		 if (s_Seize != null) {
 			  Service e_Service = s_Seize.get_Service();
 			  if (e_Service != null) {
 			  	return e_Service;
 				 }
 	     }
 		 Release s_Release = this.get_Release();
 		 if (s_Release != null) {
 			  Service e_Service = s_Release.get_Service();
 			  if (e_Service != null) {
 			  	return e_Service;
 				 }
 	     }
 		  
 		 return null;
  }


	  
  public Downtime get_Downtime() {
	  
 		 // Like get_Service, Downtime is reached only through an owning Seize or Release.
 		 Seize s_Seize = this.get_Seize();
 		 if (s_Seize != null) {
 			  Downtime e_Downtime = s_Seize.get_Downtime();
 			  if (e_Downtime != null) {
 			  	return e_Downtime;
 				 }
 	     }
 		 Release s_Release = this.get_Release();
 		 if (s_Release != null) {
 			  Downtime e_Downtime = s_Release.get_Downtime();
 			  if (e_Downtime != null) {
 			  	return e_Downtime;
 				 }
 	     }
 		  
 		 return null;
  }


	  
  public PMLSettings get_PMLSettings() {
	  
 		 // Only an owning Release is searched; with no Release owner the result is null.
 		 Release s_Release = this.get_Release();
 		 if (s_Release != null) {
 			  PMLSettings e_PMLSettings = s_Release.get_PMLSettings();
 			  if (e_PMLSettings != null) {
 			  	return e_PMLSettings;
 				 }
 	     }
 		  
 		 return null;
  }



  /**
   * This method returns all agents of this agent type.
   */
  @Override
  public AgentList<? extends PlainTransfer> getPopulation() {
     return super.getPopulation();
   }

  @Override
  public List<? extends PlainTransfer> agentsInRange(double radius) {
   	return super.agentsInRange(radius);
   }  

  @Override
  @MireMexInternalCodegenAPI
  public void onDestroy() {
	  // Both ports are destroyed before the superclass, so out drops its connection reference
	  // before the block goes away.
	  in.onDestroy();
	  out.onDestroy();
	  super.onDestroy();
  }
  
@MireMexInternalLibraryAPI
public boolean isPortStateAnimated() { return false;}
}
