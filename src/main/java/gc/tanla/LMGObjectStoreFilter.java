/*
 * Predicate deciding whether an LMObject is included when objects are loaded.
 */
package gc.tanla;

public interface LMGObjectStoreFilter {
	boolean filterObject(LMObject a_oLMObject);
}
