package unnamed;

/**
 * The marker type that CompositeCallback groups; it declares no methods.
 */
public interface CallbackBase {
}
