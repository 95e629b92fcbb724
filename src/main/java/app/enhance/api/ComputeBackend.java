package app.enhance.api;

/**
 * Where an ImageEnhancer runs its model.
 */
public enum ComputeBackend {
    CPU
}
