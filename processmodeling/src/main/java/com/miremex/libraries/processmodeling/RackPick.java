package com.miremex.libraries.processmodeling;

/**
 * RackPick block: the enclosing block that embedded blocks look up through their owner.
 */
public abstract class RackPick extends DEBlock {
}
