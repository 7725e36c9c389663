/*
 * Draws red markers for an agent that cannot reach a requested point: an outline circle around the
 * agent, a circle of the same size at the target, and a dotted line between them. show builds the
 * shapes once and adds them to the group if one is set. hide removes them and drops them, and
 * setGroup moves existing shapes from the old group to the new one. update does nothing because
 * the shapes are fixed when they are built.
 */
package com.miremex.libraries.material_handling;

import com.miremex.engine.Agent;
import com.miremex.engine.AgentConstants;
import com.miremex.engine.MireMexCustomSerialization;
import com.miremex.engine.Point;
import com.miremex.engine.presentation.LineStyle;
import com.miremex.engine.presentation.Shape;
import com.miremex.engine.presentation.ShapeGroup;
import com.miremex.engine.presentation.ShapeLine;
import com.miremex.engine.presentation.ShapeOval;
import com.miremex.engine.presentation.UtilitiesColor;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link com.miremex.libraries.material_handling.ShapeAnimator2} for red circle of transporter (which is not able to find path)
 */
public class PathNotFoundAnimator implements ShapeAnimator2
{

	private static final long serialVersionUID = 1L;

	// Agent that is not able to find path
	@MireMexCustomSerialization
	private final transient Agent agent;

	private final Point position; // Point where unit was requested to go

	@MireMexCustomSerialization
	private transient ShapeGroup group;

	@MireMexCustomSerialization
	private transient List<Shape> shapes;

	PathNotFoundAnimator(Agent agent, Point position)
	{
		this.agent = agent;
		this.position = position;
	}

	public void setGroup(ShapeGroup group)
	{
		// Passing the current group is a no-op, which avoids removing and re-adding the same
		// shapes.
		if ( this.group == group )
			return;

		if ( this.group != null && shapes != null )
		{
			shapes.forEach( it -> this.group.remove( it ) );
		}

		this.group = group;

		if ( this.group != null && shapes != null )
		{
			shapes.forEach( it -> group.add( it ) );
		}
	}

	public void update()
	{
		// No updates needed
	}

	public void show()
	{
		// Repeated show calls do nothing while shapes exist.
		if ( shapes != null )
			return;

		shapes = new ArrayList<>();
		addShapes();

		if ( group != null )
		{
			shapes.forEach( it -> group.add( it ) );
		}
	}

	public void hide()
	{
		if ( shapes == null )
			return;

		if ( group != null )
		{
			shapes.forEach( it -> group.remove( it ) );
		}

		// Dropping the list makes the next show rebuild the shapes from the agent's position at
		// that time.
		shapes = null;
	}

	private void addShapes()
	{
		Agent owner = agent.getSpace();
		final Point center = agent.getXYZ();
		// Half the agent's width in meters, converted to pixels of its space, is used as the
		// radius for both circles.
		final double radius = owner.toPixels( agent.getWidth( AgentConstants.METER ) * 0.5, AgentConstants.METER );

		// Circle
		ShapeOval shapeOval = new ShapeOval();
		shapeOval.setPos( center );
		shapeOval.setLineColor( UtilitiesColor.RED );
		shapeOval.setFillColor( null );
		shapeOval.setRadius( radius );
		shapes.add( shapeOval );

		ShapeOval shapeOval2 = new ShapeOval();
		shapeOval2.setPos( position );
		shapeOval2.setLineColor( UtilitiesColor.RED );
		shapeOval2.setFillColor( null );
		shapeOval2.setRadius( radius );
		shapes.add( shapeOval2 );

		// Line
		ShapeLine shapeLine = new ShapeLine();
		shapeLine.setLineStyle( LineStyle.LINE_STYLE_DOTTED );
		shapeLine.setColor( UtilitiesColor.RED );
		shapeLine.setPos( center );
		// The line runs from the agent's center to the requested point.
		shapeLine.setEndX( position.x );
		shapeLine.setEndY( position.y );
		shapes.add( shapeLine );
	}
}
