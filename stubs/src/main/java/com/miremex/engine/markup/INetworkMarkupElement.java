// Stand-in for the simulation engine (host): INetworkMarkupElement.
package com.miremex.engine.markup;

public interface INetworkMarkupElement {
}
