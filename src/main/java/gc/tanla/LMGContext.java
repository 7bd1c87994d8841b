package gc.tanla;

/**
 * Hands out the context the licence manager works in: GameSplashL sets it when the app starts.
 */
public abstract class LMGContext {
	static LMGContext lmgContext;

	public static LMGContext getInstance() {
		return lmgContext;
	}
}
