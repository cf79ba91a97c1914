/*
 * Two page callbacks: one that carries the new visibility, and one that asks for a refresh.
 */
package unnamed;

public interface PageListener
{
    public void onVisibilityChanged(boolean visible);
    public void onRefresh();
}
