package net.lorletix.economy.mining;

/** What a component does in the rig. */
public enum ComponentType {
    /**
     * Each constant needs a matching case in ComponentRegistry.defaultMaterial.
     */
    RIG,
    MAINBOARD,
    CPU,
    GPU,
    PSU,
    COOLING
}
