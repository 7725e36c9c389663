// Stand-in for the simulation engine (host): ViewArea.
package com.miremex.engine.presentation;

import java.io.Serializable;

public class ViewArea implements Serializable {
}
