/*
 * Supplies the pedestrian library's elevator descriptor, creating a new ElevatorDescriptor for
 * whatever agent type the caller asks for.
 */
package com.miremex.libraries.pedestrian;

import com.miremex.engine.Agent;
import com.miremex.engine.markup.pedestrian.IElevatorDescriptor;
import com.miremex.engine.markup.pedestrian.IPedestrianLibraryDescriptorFactory;

public class PedestrianLibraryDescriptorFactory implements IPedestrianLibraryDescriptorFactory
{
  public <A extends Agent> IElevatorDescriptor<A> createElevatorDescriptor() {
    return new ElevatorDescriptor<>();
  }
}
