package com.miremex.libraries.modules.rack_system_module;

import com.miremex.engine.Agent;
import com.miremex.engine.markup.rack_system.IRackSystemDescriptorFactory;
import com.miremex.engine.markup.rack_system.IStorageDescriptor;

/**
 * The class represents a factory to create rack system module resource
 * descriptors, such as the storage descriptor.
 */
public class DescriptorFactory implements IRackSystemDescriptorFactory {

  /**
   * The type parameter is not used; every call returns a new StorageDescriptor.
   */
  public <T extends Agent> IStorageDescriptor createStorageDescriptor() {
    return new StorageDescriptor();
  }

}
