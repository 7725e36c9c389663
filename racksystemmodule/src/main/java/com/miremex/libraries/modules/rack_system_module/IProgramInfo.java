/*
 * Empty interface; it declares no methods and no constants.
 */
package com.miremex.libraries.modules.rack_system_module;

public interface IProgramInfo {  
}
