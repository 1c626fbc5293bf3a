package unnamed;

/**
 * A full-screen text entry screen. While one is current the soft-key bar shows no hint
 * (BaseScreen.canShowTip).
 */
public abstract class InputScreen extends BaseScreen {
    public InputScreen(GameCanvas canvas) {
        super(canvas);
    }
}
