package com.miremex.libraries.modules.level_system;

import com.miremex.engine.Point;
import com.miremex.libraries.modules.core.JTSUtils;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.locationtech.jts.geom.LineString;

/**
 * Represents a constraint: a segment with associated user objects
 */
public class Constraint implements Serializable{
  private static final long serialVersionUID = 1L;

  private Point start;
  private Point end;

  private LineString geometry;

  /**
   * Insertion-ordered and duplicate-free; whether two user objects are the same is decided by
   * their own equals/hashCode.
   */
  private final Set<Object> userObjects = new LinkedHashSet<>();


  /**
   * Creates a new instance of constraint (copy of anotherConstraint)
   *
   * @param anotherConstraint constraint used as base for created instance
   */
  public Constraint(Constraint anotherConstraint) {
    // The copy refers to the same Point instances as the source, not copies of them, and starts
    // with no cached geometry.
    this(anotherConstraint.start, anotherConstraint.end);
    userObjects.addAll(anotherConstraint.userObjects);
  }

  /**
   * Creates a new instance of constraint
   *
   * @param start        line start
   * @param end          line end
   * @param userObjects associated objects
   */
  public Constraint(Point start, Point end, Collection<?> userObjects) {
    this(start, end);
    addUserObjects(userObjects);
  }

  /**
   * Creates a new instance of constraint
   *
   * Important note: the geometry is cached, so changes of the start and end points
   * after creating the geometry are not reflected in it
   * @param start        line start
   * @param end          line end
   */
  public Constraint(Point start, Point end) {
    this.start = start;
    this.end = end;
  }

  /**
   * Returns beginning of the segment (line)
   *
   * @return beginning
   */
  public Point getA() {
    return start;
  }

  /**
   * Sets start point for segment
   * Has no effect on an already created geometry
   *
   * @param start       line start
   */
  public void setA(Point start) {
    this.start = start;
  }

  /**
   * Returns ending of the segment (line)
   *
   * @return ending
   */
  public Point getB() {
    return end;
  }

  /**
   * Sets end point for segment
   * Has no effect on an already created geometry
   *
   * @param end       line end
   */
  public void setB(Point end) {
    this.end = end;
  }

  /**
   * Returns the geometry of the constraint instance
   *
   * @return geometry for constraint
   */
  public LineString getGeometry() {
    // The line is built on the first call and reused afterwards. setA/setB after that point leave
    // this cached geometry stale.
    if (geometry == null) {
      geometry = JTSUtils.createLineString(start, end);
    }
    return geometry;
  }

  /**
   * Returns the user object associated with the constraint
   *
   * @return user objects
   */
  public Collection<Object> getUserObjects() {
    // This is a read-only view, not a snapshot: later adds and removes on this constraint show
    // through it.
    return Collections.unmodifiableCollection(userObjects);
  }

  /**
   * Returns the user objects that are instances of the given class
   * @param clazz the class reference
   * @param <T> the object type
   * @return list of found objects of the given class
   */
  public <T> List<T> findUserObjects(Class<T> clazz) {
    // Results follow insertion order. The list is empty when no user object matches.
    return userObjects.stream()
                     .filter(clazz::isInstance)
                     .map(clazz::cast)
                     .collect(Collectors.toList());
  }

  /**
   * Adds the user objects to the constraint
   * These objects define which type is bounded to segment
   *
   * @param userObjects origins of the constraints
   */
  public void addUserObjects(Collection<?> userObjects) {
    // Objects already present are ignored. A null collection throws NullPointerException.
    this.userObjects.addAll(userObjects);
  }

  /**
   * Adds the user object to the constraint
   * These objects define which type is bounded to segment
   *
   * @param userObject an associated object
   */
  public void addUserObject(Object userObject) {
    this.userObjects.add(userObject);
  }

  /**
   * Removes the user objects from the constraint
   *
   * @param userObjects  associated objects
   */
  public void removeUserObjects(Collection<?> userObjects) {
    this.userObjects.removeAll(userObjects);
  }

  /**
   * Removes the user object from the constraint
   *
   * @param userObject  associated object
   */
  public void removeUserObject(Object userObject) {
    this.userObjects.remove(userObject);
  }

  @Override
  public String toString() {
    // Both endpoints must be non-null here.
    return new StringBuilder("Constraint: A(")
            .append(start.x)
            .append(", ")
            .append(start.y)
            .append(") <-> B(")
            .append(end.x)
            .append(", ")
            .append(end.y)
            .append(")")
            .toString();
  }
}
