/*
 * Callback interface with one method for resetting the license.
 */
package gc.tanla;

public interface LmInvoker {
    void vLMLicReset();
}
