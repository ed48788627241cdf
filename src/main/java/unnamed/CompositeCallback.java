/*
 * Marker interface that adds no members beyond those inherited from CallbackBase.
 */
package unnamed;

public interface CompositeCallback extends CallbackBase {
}
