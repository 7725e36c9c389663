// Stand-in for the simulation engine (host): TableInput.
package com.miremex.engine.database;

import java.io.Serializable;

public class TableInput implements Serializable {
}
