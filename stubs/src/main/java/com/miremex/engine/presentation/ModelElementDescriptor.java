// Stand-in for the simulation engine (host): ModelElementDescriptor.
package com.miremex.engine.presentation;

import java.io.Serializable;

public class ModelElementDescriptor implements Serializable {
}
