// Stand-in for the simulation engine (host): ModelElementDescriptorUtils.
package com.miremex.engine.presentation;

public class ModelElementDescriptorUtils extends ModelElementDescriptor {
}
