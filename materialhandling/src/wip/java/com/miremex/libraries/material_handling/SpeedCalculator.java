package com.miremex.libraries.material_handling;

class SpeedCalculator {
}
