package iaik.security.ec.provider;

/**
 * This enum contains the provided optimization levels which affect performance and memory usage. Each level carries a
 * weight factor parameter.
 */
public enum OptimizationLevel {
    /**
     * Minimize memory usage.
     */
    LIMITED_MEMORY(4),
    /**
     * Optimize memory usage.
     */
    MEMORY(5),
    /**
     * Default optimization.
     */
    DEFAULT(7),
    /**
     * Optimize for speed.
     */
    SPEED(9),
    /**
     * Further optimize for speed.
     */
    IMPROVED_SPEED(11),
    /**
     * Fully optimize for speed.
     */
    FULL_SPEED(13);

    /**
     * The weight grows with each level, from 4 for LIMITED_MEMORY to 13 for FULL_SPEED. Higher
     * weights are documented as trading memory for speed.
     */
    private final int w;

    /**
     * Get the weight.
     * 
     * @return the weight
     * @deprecated
     */
    @Deprecated
    public final int getW() {
        return this.w;
    }

    private OptimizationLevel(int w) {
        this.w = w;
    }
}
