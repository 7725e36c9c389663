package com.miremex.libraries.material_handling;

class ConveyorRotation_xjal {
}
