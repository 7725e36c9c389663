/*
 * Pedestrian flowchart block that removes arriving pedestrians from the model. Its in port is
 * mapped onto an embedded PedExit, and the PedExit output feeds an embedded Sink, so each
 * pedestrian goes through PedExit, calls the onEnter hook, and is then disposed of by Sink. The
 * rest of the class builds the block's level and icon shapes. The icon shows the count of arrivals
 * on in and colours its background by whether Sink has counted anyone. Clicks on the icon toggle
 * the block's counters. Structure must be set up before doCreate, which creates, maps, then starts
 * the embedded blocks.
 */
package com.miremex.libraries.pedestrian;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentList;
import com.miremex.engine.MireMexInternalCodegenAPI;
import com.miremex.engine.ExtAgentWithSpatialMetrics;
import com.miremex.engine.ExtWithSpaceType;
import com.miremex.engine.FlowchartMappedPort;
import com.miremex.engine.UtilitiesArray;
import com.miremex.engine.database.LoggingType;
import com.miremex.engine.elements.IElementDescriptor;
import com.miremex.engine.markup.Level;
import com.miremex.engine.presentation.AgentAnimationSettings;
import com.miremex.engine.presentation.ModelElementDescriptor;
import com.miremex.engine.presentation.ShapeGroup;
import com.miremex.engine.presentation.ShapeLine;
import com.miremex.engine.presentation.ShapeOval;
import com.miremex.engine.presentation.ShapeRoundedRectangle;
import com.miremex.engine.presentation.ShapeText;
import com.miremex.engine.presentation.UtilitiesColor;
import com.miremex.libraries.processmodeling.Sink;

import java.awt.Color;
import java.awt.Font;

/**
 * Экземпляр PedSink - специальный блок-приемник потока пешеходов.
 * Поступающие пешеходы удаляются из модели.
 *
 * <p>Работа блока
 * <br>
 * Пешеходы, поступившие в блоковый вход блока Sink, удаляются из модели.
 *
 */
public class PedSink<T extends Agent> extends PedBlock_xjal
{
	public PedExit<T> pedExit;
	public Sink<T> sink;
	/**
	 * Static descriptor map built once for the class and returned by getElementDesciptors.
	 */
	@MireMexInternalCodegenAPI private static java.util.Map<String, IElementDescriptor> elementDescriptors44 = createElementDescriptors(PedSink.class);
	@MireMexInternalCodegenAPI protected static final int _STATECHART_COUNT_xjal = 0;
	@MireMexInternalCodegenAPI protected static final java.awt.Font _ParametersLabel_Font = new Font("SansSerif", Font.BOLD, 16);
	@MireMexInternalCodegenAPI protected static final java.awt.Font _FunctionsLabel_Font = _ParametersLabel_Font;
	@MireMexInternalCodegenAPI protected static final java.awt.Font _text16_Font = new Font("SansSerif", Font.BOLD, 14);
	@MireMexInternalCodegenAPI protected static final java.awt.Font _iconInfoIn_Font = new Font("SansSerif", Font.PLAIN, 10);
	/**
	 * Colour built from a packed integer with its alpha flag set, used as the fill of
	 * roundRectangle.
	 */
	protected static final java.awt.Color _roundRectangle_Fill_Color = new Color(1838861618,true);
	protected static final java.awt.Color _iconBackground_Fill_Color = new Color(-13714642,true);
	/**
	 * Shape ids from 2 to 14, passed to onShapeClick by the click handlers to tell which shape was
	 * clicked.
	 */
	@MireMexInternalCodegenAPI protected static final int _ParametersLabel = 2;
	@MireMexInternalCodegenAPI protected static final int _FunctionsLabel = 3;
	@MireMexInternalCodegenAPI protected static final int _roundRectangle1 = 4;
	@MireMexInternalCodegenAPI protected static final int _roundRectangle = 5;
	@MireMexInternalCodegenAPI protected static final int _text16 = 6;
	@MireMexInternalCodegenAPI protected static final int _group10 = 7;
	@MireMexInternalCodegenAPI protected static final int _iconFakeShape = 8;
	@MireMexInternalCodegenAPI protected static final int _iconInfoIn = 9;
	@MireMexInternalCodegenAPI protected static final int _iconInfo = 10;
	@MireMexInternalCodegenAPI protected static final int _iconBackground = 11;
	@MireMexInternalCodegenAPI protected static final int _line3 = 12;
	@MireMexInternalCodegenAPI protected static final int _line4 = 13;
	@MireMexInternalCodegenAPI protected static final int _iconMnemonic = 14;
	/**
	 * The first id not used by this class.
	 */
	@MireMexInternalCodegenAPI protected static final int _SHAPE_NEXT_ID_xjal = 15;
	protected ShapeText ParametersLabel;
	protected ShapeText FunctionsLabel;
	protected ShapeRoundedRectangle roundRectangle1;
	protected ShapeRoundedRectangle roundRectangle;
	protected ShapeText text16;
	protected ShapeGroup group10;
	protected ShapeLine iconFakeShape;
	protected ShapeText iconInfoIn;
	protected ShapeGroup iconInfo;
	protected ShapeOval iconBackground;
	protected ShapeLine line3;
	protected ShapeLine line4;
	protected ShapeGroup iconMnemonic;
	protected Level level1;
	/**
	 * The parent's levels followed by level1, built in createLevels.
	 */
	private Level[] levels44;
	/**
	 * Порт-вход пешеходов
	 */

	public FlowchartMappedPort in = new FlowchartMappedPort(this);
	/**
	 * Runs initStructure right away, so the embedded blocks, level and shapes exist before
	 * doCreate is called.
	 */
	public PedSink(com.miremex.engine.Engine engine,com.miremex.engine.Agent owner,AgentList<? extends PedSink> ownerPopulation)
	{
		super(engine,owner,ownerPopulation);
		// The no-argument constructor skips this step; such instances get their structure from
		// instantiateBaseStructure_xjal instead.
		initStructure();
	}

	@Override
	@MireMexInternalCodegenAPI public void onOwnerChanged_xjal()
	{
		super.onOwnerChanged_xjal();
		onOwnerUpdate();
	}

	@Override
	@MireMexInternalCodegenAPI public void instantiateBaseStructure_xjal()
	{
		super.instantiateBaseStructure_xjal();
		initStructure();
	}

	@MireMexInternalCodegenAPI private void initStructure()
	{
		// New embedded blocks replace any earlier ones each time this runs.
		pedExit = this.instantiate_pedExit_xjal();
		sink = this.instantiate_sink_xjal();
		// Must run before doCreate, because afterPlainVariables and addLabels read the shapes and
		// level created here; run in the other order, the groups would hold null entries.
		this.createLevels();
		onOwnerUpdate();
	}

	@MireMexInternalCodegenAPI private void onOwnerUpdate()
	{
	}

	public PedSink()
	{
	}

	@MireMexInternalCodegenAPI private void resetVariables()
	{
	}

	@Override
	@MireMexInternalCodegenAPI public void doCreate()
	{
		super.doCreate();
		resetVariables();
		this.getRootBlock();
		this.afterPlainVariables();
		this.addLabels();
		// level1 is initialized before the presentation is set up with it.
		level1.initialize();
		this.presentation.initialize_xjal(false,false,new Object[]{level1});
		resetVariables();
		this.icon.initialize_xjal((ModelElementDescriptor[]) getElementProperty("com.miremex.libraries.pedestrian.PedSink.icon","modelElementDescriptors"),true,true,new Object[]{iconFakeShape,iconInfo,iconBackground,iconMnemonic});
		// The offsets match the position of the iconInfo group.
		this.icon.setIconOffsets(150.0,-200.0);
		// embedded object creation and initial state
		configureExit( pedExit, null );
		setExitSpeed( pedExit, null );
		pedExit.createAsEmbedded();
		configureSink( sink, null );
		setSinkSpeed( sink, null );
		sink.createAsEmbedded();
		// Port mappings
		this.in.map((com.miremex.engine.Port) pedExit.in);
		pedExit.out.connect((com.miremex.engine.Port) sink.in);
		this.setupInitialConditions_xjal(PedSink.class);
		this.afterCreate();
	}

	@MireMexInternalCodegenAPI private void getRootBlock()
	{
	}

	@MireMexInternalCodegenAPI private void afterCreate()
	{
	}

	@Override
	public java.util.List<Object> getEmbeddedObjects()
	{
		java.util.List<Object> result = super.getEmbeddedObjects();
		// The parent may return null, so a new list is used to hold the two embedded blocks.
		if ( result == null ) result = new java.util.LinkedList<Object>();
		result.add( pedExit );
		result.add( sink );
		return result;
	}

	@Override
	@MireMexInternalCodegenAPI public void setupExt_xjal(final com.miremex.engine.AgentExtension extension)
	{
		// The speed is set only when the extension is a spatial-metrics extension that also has a
		// space type, and the block's current spatial-metrics extension does not have one.
		if ( ( extension instanceof ExtAgentWithSpatialMetrics) && (((ExtAgentWithSpatialMetrics) extension) instanceof ExtWithSpaceType) && !((tryExt(ExtAgentWithSpatialMetrics.class)) instanceof ExtWithSpaceType) )
		{
			((ExtAgentWithSpatialMetrics)extension).setSpeed(0.016666666666666666, MPS);
		}
	}

	@Override
	@MireMexInternalCodegenAPI public void doStart()
	{
		// The parent starts first, then the exit and the sink, in the order they were created.
		super.doStart();
		pedExit.startAsEmbedded();
		sink.startAsEmbedded();
	}

	@Override
	public java.util.List<? extends PedSink> agentsInRange(double radius)
	{
		return (java.util.List<? extends PedSink>) super.agentsInRange(radius);
	}

	@Override
	public AgentList<? extends PedSink> getPopulation()
	{
		return (AgentList<? extends PedSink>) super.getPopulation();
	}

	@Override
	@MireMexInternalCodegenAPI public void setupPlainVariables_xjal()
	{
		super.setupPlainVariables_xjal();
		this.getRootBlock();
	}

	@Override
	@MireMexInternalCodegenAPI public String getNameOf(com.miremex.engine.Port<?,?> port)
	{
		// Compared by identity, so only this block's own in port is named "in".
		if ( port == in ) return "in";
		return super.getNameOf(port);
	}

	@Override
	@MireMexInternalCodegenAPI public com.miremex.engine.presentation.ShapeTopLevelPresentationGroup getPresentationShape()
	{
		return presentation;
	}

	@Override
	@MireMexInternalCodegenAPI public com.miremex.engine.presentation.ShapeModelElementsGroup getModelElementsShape()
	{
		return icon;
	}

	@Override
	@MireMexInternalCodegenAPI  public void onDestroy()
	{
		// The port and the embedded blocks are torn down before the parent's own teardown.
		in.onDestroy();
		pedExit.onDestroy();
		sink.onDestroy();
		super.onDestroy();
	}

	@Override
	@MireMexInternalCodegenAPI public void doFinish()
	{
		// Unlike onDestroy, the parent finishes before the embedded blocks.
		super.doFinish();
		pedExit.doFinish();
		sink.doFinish();
	}

	@Override
	void loadSettings()
	{
		super.loadSettings();
	}

	/* exit */

	protected PedExit<T> instantiate_pedExit_xjal()
	{
		// Anonymous subclass that passes each arriving pedestrian to this block's onEnter and
		// turns off database logging for the exit.
		return new PedExit<T>(getEngine(), this, null)
		{

			@Override
			public void onEnter(T t)
			{
				PedSink.this.onExitEntered( this, t );
			}

			@Override
			@MireMexInternalCodegenAPI
			public boolean isLoggingToDB(LoggingType type)
			{
				return false; // no logging
			}
		};

	}

	private void configureExit(PedExit<T> exit, com.miremex.engine.database.TableInput table )
	{
	}

	/**
	 * Gives the exit a fixed speed of 10 in MPS, whatever table is passed.
	 */
	@MireMexInternalCodegenAPI
	private void setExitSpeed(PedExit<T> exit, com.miremex.engine.database.TableInput table )
	{
		exit.setSpeed( 10, MPS );
	}

	/* end of exit */

	/* sink */

	protected Sink<T> instantiate_sink_xjal()
	{
		// Anonymous subclass whose only change is turning off database logging for the sink.
		return new Sink<T>(getEngine(), this, null)
		{

			@MireMexInternalCodegenAPI
			public boolean isLoggingToDB(LoggingType type)
			{
				return false; // no logging
			}
		};

	}

	private void configureSink(Sink<T> sink, com.miremex.engine.database.TableInput table )
	{
	}

	@MireMexInternalCodegenAPI
	private void setSinkSpeed(Sink<T> sink, com.miremex.engine.database.TableInput table )
	{
		// Gives the sink the same fixed speed as the exit.
		sink.setSpeed( 10, MPS );
	}

	/* end of sink */

	private void onExitEntered(PedExit<T> exit, T agent)
	{
		onEnter( agent );
	}

	@Override
	public String toString()
	{
		// The title shows the block's full name and the count taken from the input of pedExit's
		// process block.
		return Messages.BlockTitle.SINK.formatMessage( getFullName(), pedExit.processBlock.in.count() );
	}

	/**
	 * Возвращает количество пешеходов, поступивших в блок.
	 *
	 * @return количество пешеходов
	 */
	public long countPeds()
	{
		// Read from the embedded sink, so it counts pedestrians that have gone past the exit, not
		// those still inside it.
		return this.sink.count();
	}

	/**
	 * Функция, вызываемая при поступлении в блок <code>PedSink</code> каждого пешехода.
	 *
	 * <p>
	 * По умолчанию функция пуста.
	 * Пользователь может изменить ее в соответствии с требуемой логикой моделирования.
	 * </p>
	 *
	 * @param active поступивший в блок пешеход
	 */
	public void onEnter(T active)
	{
		PedSink self = this;
	}

	@Override
	@MireMexInternalCodegenAPI public boolean isPublicPresentationDefined()
	{
		return super.isPublicPresentationDefined();
	}

	@Override
	public void setParametersToDefaultValues()
	{
		super.setParametersToDefaultValues();
	}

	@Override
	@MireMexInternalCodegenAPI public java.util.Map<java.lang.String,com.miremex.engine.elements.IElementDescriptor> getElementDesciptors()
	{
		return elementDescriptors44;
	}

	@Override
	@MireMexInternalCodegenAPI public boolean isEmbeddedAgentPresentationVisible(com.miremex.engine.Agent agent)
	{
		return super.isEmbeddedAgentPresentationVisible(agent);
	}

	@Override
	public String getNameOf(Agent agent)
	{
		if (agent == pedExit) return "pedExit";
		if (agent == sink) return "sink";
		return super.getNameOf(agent);
	}

	@Override
	public AgentAnimationSettings getAnimationSettingsOf(Agent agent)
	{
		return super.getAnimationSettingsOf(agent);
	}

	@Override
	public String getNameOf(AgentList<?> list)
	{
		return super.getNameOf(list);
	}

	@Override
	public AgentAnimationSettings getAnimationSettingsOf(AgentList<?> list)
	{
		return super.getAnimationSettingsOf(list);
	}

	@MireMexInternalCodegenAPI private void afterPlainVariables()
	{
		// Groups the three flowchart shapes created in afterLevelsCreated; the group starts
		// hidden.
		group10 = new ShapeGroup(this,SHAPE_DRAW_2D,false,400.0,-90.0,0.0,0.0,new Object[]{roundRectangle1,roundRectangle,text16});
		group10.setVisible(false);
		// On each redraw, visibility follows isCountersVisible; a click on it hides the counters
		// through onShapeClick.
		iconInfo = new ShapeGroup(this,SHAPE_DRAW_2D,true,150.0,-200.0,0.0,0.0,new Object[]{iconInfoIn}){

			@Override
			public void updateDynamicProperties()
			{
				PedSink.this.refreshGroupVisibility(this);
				super.updateDynamicProperties();
			}

			@MireMexInternalCodegenAPI
			public boolean onClick(double x,double y)
			{
				return PedSink.this.onShapeClick(_iconInfo,0,x,y);
			}
			};
		iconMnemonic = new ShapeGroup(this,SHAPE_DRAW_2D,true,161.0,-199.0,0.0,0.0,new Object[]{line3,line4});
	}

	@MireMexInternalCodegenAPI private void addLabels()
	{
		// Adds the two labels and the hidden flowchart group to level1; doCreate calls it after
		// afterPlainVariables, which builds group10.
		this.level1.addAll((com.miremex.engine.markup.LevelElement)ParametersLabel,(com.miremex.engine.markup.LevelElement)FunctionsLabel,(com.miremex.engine.markup.LevelElement)group10);
	}

	@Override
	public Level[] getLevels()
	{
		return levels44;
	}

	@MireMexInternalCodegenAPI private void afterLevelsCreated()
	{
		// Builds every shape that the groups and level1 later take in, so it must run before
		// afterPlainVariables and addLabels.
		ParametersLabel = new ShapeText(SHAPE_DRAW_2D,false,70.0,60.0,0.0,0.0,UtilitiesColor.gray,"Parameters",_ParametersLabel_Font,ALIGNMENT_LEFT);
		FunctionsLabel = new ShapeText(SHAPE_DRAW_2D,false,370.0,60.0,0.0,0.0,UtilitiesColor.gray,"Functions",_FunctionsLabel_Font,ALIGNMENT_LEFT);
		roundRectangle1 = new ShapeRoundedRectangle(true,-350.0,-190.0,0.0,(java.awt.Color)null,UtilitiesColor.oliveDrab,300.0,30.0,10.0,1.0d,LINE_STYLE_SOLID);
		roundRectangle1.setVisible(false);
		roundRectangle = new ShapeRoundedRectangle(true,-350.0,-190.0,0.0,UtilitiesColor.black,_roundRectangle_Fill_Color,300.0,230.0,10.0,1.0d,LINE_STYLE_SOLID);
		roundRectangle.setVisible(false);
		text16 = new ShapeText(SHAPE_DRAW_2D,true,-340.0,-184.0,0.0,0.0,UtilitiesColor.white,"Flowchart",_text16_Font,ALIGNMENT_LEFT);
		text16.setVisible(false);
		iconFakeShape = new ShapeLine(SHAPE_DRAW_2D,true,155.0,-200.0,0.0,UtilitiesColor.red,14.0,0.0,0.0,2.0d,0.0,LINE_STYLE_SOLID);
		// On each redraw its text is reset to the count of in and placed at a fixed position.
		iconInfoIn = new ShapeText(SHAPE_DRAW_2D,true,14.0,-5.0,0.0,0.0,UtilitiesColor.blue,"0",_iconInfoIn_Font,ALIGNMENT_RIGHT){

			@Override
			public void updateDynamicProperties()
			{
				PedSink.this.refreshCountText(this);
				super.updateDynamicProperties();
			}
			};
		// On each redraw, the fill colour follows whether countPeds is above zero; a click on it
		// toggles the counters.
		iconBackground = new ShapeOval(SHAPE_DRAW_2D,true,160.0,-200.0,0.0,0.0,(java.awt.Color)null,_iconBackground_Fill_Color,12.0,12.0,10.0,1.0d,LINE_STYLE_SOLID){

			@Override
			public void updateDynamicProperties()
			{
				PedSink.this.refreshBackgroundColor(this);
				super.updateDynamicProperties();
			}

			@MireMexInternalCodegenAPI
			public boolean onClick(double x,double y)
			{
				return PedSink.this.onShapeClick(_iconBackground,0,x,y);
			}
			};
		line3 = new ShapeLine(SHAPE_DRAW_2D,true,-6.0,-6.0,0.0,UtilitiesColor.white,10.0,10.0,0.0,2.0d,0.0,LINE_STYLE_SOLID);
		line4 = new ShapeLine(SHAPE_DRAW_2D,true,-6.0,4.0,0.0,UtilitiesColor.white,10.0,-10.0,0.0,2.0d,0.0,LINE_STYLE_SOLID);
	}

	@MireMexInternalCodegenAPI private void createLevels()
	{
		level1 = new Level(this,"level1",SHAPE_DRAW_2D3D,0.0d,true,true);
		// level1 is appended after the parent's levels, so getLevels keeps those first.
		levels44 = (Level[]) UtilitiesArray.concatenateArrays(super.getLevels(),new Level[]{level1});
		this.afterLevelsCreated();
	}

	@Override
	@MireMexInternalCodegenAPI public boolean onShapeClick( int id, int figureID, double xReal, double yReal )
	{
		switch(id)
		{
			case _iconBackground:
				// Toggles the counters; the marker line turns yellow when they become visible and
				// red when they are hidden. For example, with counters hidden, a click shows them
				// and sets the line to yellow.
				setCountersVisible(!isCountersVisible());
				this.iconFakeShape.setColor((this.isCountersVisible())?UtilitiesColor.yellow:UtilitiesColor.red);
				// The click is reported as not consumed.
				return false;
			case _iconInfo:
				// Unlike a background click, this always hides the counters and resets the line to
				// red.
				this.setCountersVisible(false);
				this.iconFakeShape.setColor(UtilitiesColor.red);
				return false;
		}
		// Other ids are passed to the parent's handler.
		return super.onShapeClick(id,figureID,xReal,yReal);
	}

	@MireMexInternalCodegenAPI private void refreshCountText(ShapeText shape)
	{
		shape.setX(-1.0);
		shape.setY(0.0);
		// Shows the arrival count on the mapped in port.
		shape.setText(in.count());
	}

	@MireMexInternalCodegenAPI private void refreshGroupVisibility(ShapeGroup shape)
	{
		shape.setVisible(isCountersVisible());
	}

	@MireMexInternalCodegenAPI private void refreshBackgroundColor(ShapeOval shape)
	{
		// The fill switches to the non-zero colour once the sink has counted at least one
		// pedestrian.
		shape.setFillColor(IconColors.getFillColor(countPeds() > 0));
	}

} // PedSink
