/*
 * Callback receiving status codes such as STATUS_START_GAME and STATUS_END_GAME.
 */
package gc.tanla;

public interface LMGObserver 
{
 public void notify(int ops);
}
