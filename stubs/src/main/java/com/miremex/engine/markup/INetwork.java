// Stand-in for the simulation engine (host): INetwork.
package com.miremex.engine.markup;

public interface INetwork {
}
